/*
 * Carries a nullable add flag and a list of string-to-string maps, set and read through plain
 * accessors.
 */
package kd.macc.cad.business.settle.model;

import java.util.List;
import java.util.Map;

public class SettleCommonJson {

    private Boolean add;
    
    private List<Map<String, String>> entryEntityList;

    public Boolean getAdd() {
        return add;
    }

    public void setAdd(Boolean add) {
        this.add = add;
    }

    public List<Map<String, String>> getEntryEntityList() {
        return entryEntityList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through the
     * getter.
     */
    public void setEntryEntityList(List<Map<String, String>> entryEntityList) {
        this.entryEntityList = entryEntityList;
    }
    
}
