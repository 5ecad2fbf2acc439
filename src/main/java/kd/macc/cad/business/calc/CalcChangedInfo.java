/*
 * Mutable holder for one cost type's data: its id, name, material ids, key column names, unit
 * price precision and change record ids. Callers fill it through the setters and read it back
 * through the getters. Defaults are id 0, an empty name, empty collections and precision 2.
 */
package kd.macc.cad.business.calc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 成本类型相关的信息
 *
 */
public class CalcChangedInfo {
	/**
	 * 成本类型id
	 */
	private Long costTypeId = 0L;

	/**
	 * 成本类型
	 */
	private String costTypeName = "";

	/**
	 * 物料列表
	 *
	 */
	private List<Long> matIds = new ArrayList<>(10);

	/**
	 * Key column names; toString leaves them out.
	 */
	private List<String> keyCols = new ArrayList<>(16);

	/**
	 * 成本类型币别的单价精度小数位
	 */
	private int pricePrecision = 2;

	/**
	 * 变更记录ID集合
	 */
	private Set<Long> changeRecordId = new HashSet<>(10);

	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	public String getCostTypeName() {
		return costTypeName;
	}

	public void setCostTypeName(String costTypeName) {
		this.costTypeName = costTypeName;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in this object.
	 */
	public List<Long> getMatIds() {
		return matIds;
	}

	/**
	 * Keeps the caller's list as given, without copying it.
	 */
	public void setMatIds(List<Long> matIds) {
		this.matIds = matIds;
	}

	public void setKeyCols(List<String> keyCols) {
		this.keyCols = keyCols;
	}

	public List<String> getKeyCols() {
		return keyCols;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public Set<Long> getChangeRecordId() {
		return changeRecordId;
	}

	public void setChangeRecordId(Set<Long> changeRecordId) {
		this.changeRecordId = changeRecordId;
	}

	@Override
	public String toString() {
		// Prints every field except keyCols, for example costTypeId=0 and pricePrecision=2 on a
		// fresh instance.
		return "CalcChangedInfo [costTypeId=" + costTypeId + ", caostTypeName=" + costTypeName + ", matIds=" + matIds
				+ ", pricePrecision=" + pricePrecision + ", changeRecordId=" + changeRecordId + "]";
	}

}
