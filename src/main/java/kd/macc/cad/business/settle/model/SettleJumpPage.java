/*
 * Describes one page that a settle result can open: its display name, open type, the entity or
 * form to open, its open parameters and a query flag.
 */
package kd.macc.cad.business.settle.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 结算任务结果中的跳转页面
 */
public class SettleJumpPage {

    private String name;

    private String openType;

    private String sourcepage;

    /**
     * Filled in place through getParam; for example, CostRecoveryBaseTask puts orgId for the
     * wizard form and id for a calculation report.
     */
    private Map<String, Object> param = new HashMap<>(8);

    private boolean query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getSourcepage() {
        return sourcepage;
    }

    public void setSourcepage(String sourcepage) {
        this.sourcepage = sourcepage;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }
}
