/*
 * Keeps task-record counters and status in step with a standard cost update, and resolves which
 * production organizations and resource price records a simulated cost type covers. Both record
 * updaters load the task by id and do nothing when it does not exist.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 标准成本卷算/更新公用：任务记录的更新信息、模拟成本类型的生产组织、资源价格单据
 */
public class StdCalculateHelper {

    /**
     * 记录更新单的检查结果到任务记录：更新单、合法性检查任务、更新数、失败数、检查不通过/警告数
     */
    public static void updateRecord(DynamicObject updateBill, long taskId, Long checkTaskId, Long total, Long fail,
            int[] checkCounts) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            return;
        }
        task.set("billno", updateBill.getString("billno"));
        task.set("checktask", checkTaskId);
        task.set("totalqty", total);
        task.set("failqty", fail);
        // The array must have at least two entries: index 0 is the count of failed checks and
        // index 1 the count of warnings.
        task.set("checkfailqty", checkCounts[0]);
        task.set("checkwarnqty", checkCounts[1]);
        SaveServiceHelper.update(task);
    }

    /**
     * 更新结束：检查不通过的物料数，更新失败(全部不通过或执行失败)时失败数为更新数，任务状态2失败/3完成
     */
    public static void updateRecordInfo(DynamicObject updateBill, Set<Long> failKeycolIds, long taskId, Long checkTaskId,
            boolean isAllFail, boolean isSuc) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            return;
        }
        task.set("billno", updateBill.getString("billno"));
        task.set("checktask", checkTaskId);
        task.set("failmatqty", failKeycolIds.size());
        // Copies the totalqty that updateRecord stored earlier; if that was never written, failqty
        // takes whatever totalqty holds.
        if (isAllFail || !isSuc) {
            task.set("failqty", task.getLong("totalqty"));
        }
        // Status depends only on isSuc, so a run with every material failing but isSuc true gets
        // failqty equal to total and status "3".
        task.set("status", isSuc ? "3" : "2");
        SaveServiceHelper.update(task);
    }

    /**
     * 模拟成本类型对应的核算成本类型在该日期启用的核算组织下的生产组织；多工厂核算时只取使用该成本类型的库存组织下的生产组织
     */
    public static Set<Long> getProductOrgsByImitateCostType(Long costTypeId, Date date) {
        // Only cost type entries with attribute "0" are mapped to accounting cost types.
        Set<Long> hsCostTypes = new HashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype costtype",
                new QFilter[] {new QFilter("id", "=", costTypeId), new QFilter("costtypeentry.costtypeattr", "=", "0")})) {
            hsCostTypes.add(row.getLong("costtype"));
        }
        // A link counts when effectdate <= date < invaliddate.
        QFilter[] filters = {new QFilter("costtype", "in", hsCostTypes), new QFilter("effectdate", "<=", date),
                new QFilter("invaliddate", ">", date)};
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", filters)) {
            Long invOrgId = row.getLong("storageorgunit");
            for (Long proOrgId : OrgHelper.getProOrgsByAccOrg(row.getLong("calorg"))) {
                // A storage org of 0 means no inventory-org restriction, so every production org
                // of the accounting org is included; otherwise only those whose inventory org
                // equals it.
                if (invOrgId == 0L || invOrgId.equals(OrgHelper.getInvOrgIdByProduce(proOrgId))) {
                    result.add(proOrgId);
                }
            }
        }
        return result;
    }

    /**
     * 自制资源费率(cad_resourcerate)
     */
    public static DynamicObjectCollection getInResourceObjs(QFilter[] filters) {
        // Only ids are returned; callers pass them on to load the full rates.
        return QueryServiceHelper.query("cad_resourcerate", "id", filters);
    }

    /**
     * 外协资源价格(cad_resourceout)
     */
    public static DynamicObjectCollection getOutResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourceout", "id", filters);
    }

}
