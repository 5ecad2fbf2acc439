/*
 * Serializable holder for one batch cost-modification target: a storage organization, a source and
 * a target cost type, and the material, configured code and track number to modify. It only
 * carries values, with plain getters and setters and no checks. Every field is a nullable Long
 * that stays null until its setter is called.
 */
package kd.macc.cad.business.update;

import java.io.Serializable;

public class BatModifyCostInfo implements Serializable {
	private static final long serialVersionUID = -5272583580989789652L;
	/**
	 * Record id. The class neither generates it nor checks it for uniqueness.
	 */
	private Long id;
	private Long storageOrgId;
	private Long srcCostTypeId;//原成本账簿	
	private Long tarCostTypeId;// 目标成本账簿	
	private Long materialId;// 物料
	private Long configuredCodeId;// 物料配置号
	private Long trackNumberId;// 跟踪号
	public void setId( Long id ){
		this.id=id;
	};
	public Long getId(){
		return this.id;
	};
	public void setStorageOrgId( Long storageOrgId ){
		this.storageOrgId=storageOrgId;
	};
	public Long getStorageOrgId(){
		return this.storageOrgId;
	};
	public void setSrcCostTypeId( Long srcCostTypeId ){
		this.srcCostTypeId=srcCostTypeId;
	};
	public Long getSrcCostTypeId(){
		return this.srcCostTypeId;
	};
	public void setTarCostTypeId( Long tarCostTypeId ){
		this.tarCostTypeId=tarCostTypeId;
	};
	public Long getTarCostTypeId(){
		return this.tarCostTypeId;
	};
	public void setMaterialId( Long materialId ){
		this.materialId=materialId;
	};
	public Long getMaterialId(){
		return this.materialId;
	};
	public void setConfiguredCodeId( Long configuredCodeId ){
		this.configuredCodeId=configuredCodeId;
	};
	public Long getConfiguredCodeId(){
		return this.configuredCodeId;
	};
	public void setTrackNumberId( Long trackNumberId ){
		this.trackNumberId=trackNumberId;
	};
	public Long getTrackNumberId(){
		return this.trackNumberId;
	};
	
}
