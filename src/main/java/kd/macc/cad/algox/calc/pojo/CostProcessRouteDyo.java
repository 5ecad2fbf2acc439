/*
 * Holds a costing route in memory: the header names the route, manufacturing org, material, aux
 * property and key column, and holds operation rows that each hold activity rows. ProcessRouteCost
 * prices outsourced operations by route, sequence and operation number, and the others per
 * activity by work center and resource. The lists are final and start empty; callers fill them
 * through the getters, which return the live lists.
 */
package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 成本工艺路线：工序行及其作业(资源)行，用于计算资源用量与加工成本
 */
public class CostProcessRouteDyo {

    /**
     * Forms the first part of the outsourced price key.
     */
    private Long routeId;
    /**
     * Selects the cost type through the parameter's org-to-cost-type map.
     */
    private Long manuOrg;
    private Long material;
    private Long auxpty;
    /**
     * Copied onto every result row; left null when the source route has no keycol.
     */
    private String keycol;
    private final List<processEntryRow> processEntryRows = new ArrayList<>();

    public Long getRouteId() {
        return routeId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public Long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg) {
        this.manuOrg = manuOrg;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public List<processEntryRow> getProcessEntryRows() {
        return processEntryRows;
    }

    /**
     * 工序行：工序序列、工序号、工作中心，外协(外购、委外加工)工序按外协资源价格计价
     */
    public static class processEntryRow {

        /**
         * Joined as text into the outsourced price key, so it must match cad_resourceout's
         * processseq exactly.
         */
        private String processSeq;
        private String operationNo;
        /**
         * Combined with each activity's resource to find the resource rate.
         */
        private Long workCenter;
        /**
         * When true, the activity rows are ignored and only outsourced prices apply.
         */
        private boolean outSource;
        private final List<ActEntryRow> actEntryRows = new ArrayList<>();

        public String getProcessSeq() {
            return processSeq;
        }

        public void setProcessSeq(String processSeq) {
            this.processSeq = processSeq;
        }

        public String getOperationNo() {
            return operationNo;
        }

        public void setOperationNo(String operationNo) {
            this.operationNo = operationNo;
        }

        public Long getWorkCenter() {
            return workCenter;
        }

        public void setWorkCenter(Long workCenter) {
            this.workCenter = workCenter;
        }

        public boolean isOutSource() {
            return outSource;
        }

        public void setOutSource(boolean outSource) {
            this.outSource = outSource;
        }

        public List<ActEntryRow> getActEntryRows() {
            return actEntryRows;
        }

        /**
         * 作业行：资源、作业单位(8 秒、10 小时，其余按分钟)与基本用量
         */
        public static class ActEntryRow {

            private Long actResource;
            /**
             * Unit code 8 is seconds, 10 hours, and any other code is read as minutes.
             */
            private long activityUnit;
            /**
             * Starts at zero, so an activity whose quantity is never set costs zero.
             */
            private BigDecimal baseQty = BigDecimal.ZERO;

            public Long getActResource() {
                return actResource;
            }

            public void setActResource(Long actResource) {
                this.actResource = actResource;
            }

            public long getActivityUnit() {
                return activityUnit;
            }

            public void setActivityUnit(long activityUnit) {
                this.activityUnit = activityUnit;
            }

            public BigDecimal getBaseQty() {
                return baseQty;
            }

            public void setBaseQty(BigDecimal baseQty) {
                this.baseQty = baseQty;
            }
        }
    }
}
