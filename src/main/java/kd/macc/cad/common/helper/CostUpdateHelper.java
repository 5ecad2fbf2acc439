/*
 * Supplies cost update helpers. It works out which calculation dimension keys an update bill
 * covers, reads whether a cost type updates by period and whether the automatic end-of-period
 * calculation background parameter is on, and opens the update wizard with the bill id. The scope
 * first takes the keys that match each bill entry. Then, unless the bill limits to the current
 * level, it walks up through simulation results to the parent keys that use them.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 成本更新：更新范围、按期间更新、更新向导
 */
public class CostUpdateHelper {

    /** 更新单指定的物料 */
    private static final String SRC_SPECIFIED = "1";
    /** 受指定物料影响的上级物料 */
    private static final String SRC_RELATED = "2";

    /**
     * Each pair holds an update-bill entry field, read with the _id suffix, and the matching
     * cad_keycol field.
     */
    private static final String[][] ENTRY_KEY_FIELDS = {{"matversion", "matvers"}, {"auxprop", "auxproperty"},
            {"project", "project"}, {"tracknumber", "tracknumber"}, {"configuredcode", "configuredcode"}};

    /**
     * 更新范围：keycol id -> 来源类型(1 指定物料，2 关联的上级物料)；更新全部时为空(不限)
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        Map<Long, String> result = new HashMap<>(16);
        // An empty map means no limit here, not an empty scope.
        if (updateBill.getBoolean("isallupdate")) {
            return result;
        }
        for (DynamicObject entry : updateBill.getDynamicObjectCollection("entryentity")) {
            long materialId = entry.getLong("material_id");
            if (materialId == 0L) {
                continue;
            }
            QFilter filter = new QFilter("material", "=", materialId);
            for (String[] field : ENTRY_KEY_FIELDS) {
                long value = entry.getLong(field[0] + "_id");
                // Only non-zero dimension values narrow the match, so a zero one matches any
                // value.
                if (value != 0L) {
                    filter.and(field[1], "=", value);
                }
            }
            String lot = entry.getString("lot");
            // A blank lot does not narrow the match, and a non-blank one is compared trimmed.
            if (lot != null && !lot.trim().isEmpty()) {
                filter.and("lot", "=", lot.trim());
            }
            for (DynamicObject keycol : QueryServiceHelper.query("cad_keycol", "id", filter.toArray())) {
                // One entry can match many keys, and each is marked as specified.
                result.put(keycol.getLong("id"), SRC_SPECIFIED);
            }
        }
        // There is no upward walk when the bill limits to the current level or when nothing
        // matched.
        if (updateBill.getBoolean("iscalccurlevel") || result.isEmpty()) {
            return result;
        }
        // 逐级向上取用到这些物料的上级物料
        Set<Long> current = new HashSet<>(result.keySet());
        // Breadth-first walk: each round finds keys whose simulation result, for the source cost
        // type and calc record, has one of the current keys as a sub key. Only keys not seen
        // before go on, so the walk ends even with cycles, and earlier specified marks are never
        // overwritten.
        while (!current.isEmpty()) {
            QFilter filter = new QFilter("costtype", "=", updateBill.getLong("srccosttype_id"));
            filter.and("calcrecord", "=", updateBill.getLong("calcrecord_id"));
            filter.and("entryentity.subkeycolid", "in", current);
            current = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult", "keycolid", filter.toArray())) {
                long keycolId = row.getLong("keycolid");
                if (!result.containsKey(keycolId)) {
                    result.put(keycolId, SRC_RELATED);
                    current.add(keycolId);
                }
            }
        }
        return result;
    }

    /**
     * 成本类型是否按期间更新(生效期间取期间开始时间)
     */
    public static boolean isUpdateByPeriod(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isupdatebyperiod",
                new QFilter("id", "=", costTypeId).toArray());
        // A missing cost type counts as not updating by period.
        return costType != null && costType.getBoolean("isupdatebyperiod");
    }

    public static String getIsUpdateByPeriod(Long costTypeId) {
        return String.valueOf(isUpdateByPeriod(costTypeId));
    }

    /**
     * 更新前是否自动执行期间结束计算(在产品重算)：后台参数autoEndPeriodCal为1
     */
    public static boolean isAutoEndPeriodCalPage() {
        // Any value other than "1" counts as off.
        return "1".equals(CadBgParamUtils.getCadBgParamForString("autoEndPeriodCal", "0"));
    }

    /**
     * 打开成本更新向导
     */
    public static void showUpdateWizard(IFormView view, Map<String, Object> params, Long billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_costupdatewizard");
        parameter.setAppId("cad");
        Map<String, Object> billParam = new HashMap<>(1);
        if (params != null) {
            billParam.putAll(params);
        }
        // Put last, so billId overrides any billId key in params.
        billParam.put("billId", billId);
        parameter.setCustomParams(billParam);
        view.showForm(parameter);
    }
}
