/*
 * Describes one cost line of a material: the material, its version, the auxiliary property, the
 * independent cost column, the cost element and the sub-element, plus a standard price and a
 * free-form key. Every id starts at 0L, the price at BigDecimal.ZERO and the key at null. toString
 * joins the six ids with "#" into a composite identity string. It leaves out stdPrice and key, so
 * two instances that differ only in price or key print the same. Callers can use that string to
 * group or match cost lines by their identity parts.
 */
package kd.macc.cad.business.update;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.macc.cad.common.utils.CadEmptyUtils;

public class UpdateMatInfo implements Serializable {
    private static final long serialVersionUID = 2854919360891322273L;
    //物料
    private Long matId = 0L;
    public void setMatId(Long matId){
        this.matId = matId;
    }
    public Long getMatId(){
        return this.matId;
    }
    //物料版本
    private Long matVersionId = 0L;
    public void setMatVersion(Long matVersionId){
        this.matVersionId = matVersionId;
    }
    public Long getMatVersionId(){
        return this.matVersionId;
    }
    //辅助属性
    private Long auxptyId = 0L;
    public void setAuxptyId(Long auxptyId){
        this.auxptyId = auxptyId;
    }
    public Long getAuxptyId(){
        return this.auxptyId;
    }
    //独立成本列
    private Long keyColId = 0L;
    public void setKeyColId(Long keyColId){
        this.keyColId = keyColId;
    }
    public Long getKeyColId(){
        return this.keyColId;
    }
    //成本要素
    private Long elementId = 0L;
    public void setElementId(Long elementId){
        this.elementId = elementId;
    }
    public Long getElementId(){
        return this.elementId;
    }
    //费用子要素
    private Long subElementId = 0L;
    public void setSubElementId(Long subElementId){
        this.subElementId = subElementId;
    }
    public Long getSubElementId(){
        return this.subElementId;
    }
    /**
     * Standard price. It has no role in toString.
     */
    private BigDecimal stdPprice = BigDecimal.ZERO;
    public void setStdPrice(BigDecimal stdPrice){
        this.stdPprice = stdPrice;
    }
    public BigDecimal getStdPrice(){
        return this.stdPprice;
    }
    /**
     * Separate key set by callers. It is independent of toString, which rebuilds the id string
     * each time.
     */
    private String key = null;
    public void setKey(String key){
        this.key = key;
    }
    public String getKey(){
        return this.key;
    }
    @Override
    public String toString(){
        StringBuilder sg = new StringBuilder();
        sg.append( CadEmptyUtils.isEmpty(this.getMatId())?"0":this.getMatId().toString() );
        sg.append( "#" );
        sg.append( CadEmptyUtils.isEmpty(this.getMatVersionId())?"0":this.getMatVersionId().toString() );
        sg.append( "#" );
        sg.append( CadEmptyUtils.isEmpty(this.getAuxptyId())?"0":this.getAuxptyId().toString() );
        sg.append( "#" );
        sg.append( CadEmptyUtils.isEmpty(this.getKeyColId())?"0":this.getKeyColId().toString() );
        sg.append( "#" );
        sg.append( CadEmptyUtils.isEmpty(this.getElementId())?"0":this.getElementId().toString() );
        sg.append( "#" );
        sg.append( CadEmptyUtils.isEmpty(this.getSubElementId())?"0":this.getSubElementId().toString() );
        return sg.toString();
    }

}
