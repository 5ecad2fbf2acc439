/*
 * Static helpers for cost collection configuration plans and their configuration bills, holding no
 * state apart from a logger. Plan-level deletion runs in a single call. It validates the plan,
 * blocks on network locks held by other users and on references from the source bill type, then
 * deletes the config bills. Entry-level deletion takes two calls: deleteEntry validates and parks
 * the ids in the page cache under "deleteConfigId", and realDeleteEntry later deletes them. The
 * other helpers copy a config bill, find and evaluate formula fields, resolve a cost center from
 * date-effective mappings, and run a transfer plugin named on the config.
 */
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.plugin.ITargetBillTransfer;
import kd.macc.cad.business.config.plugin.ITargetBillTransferForEca;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;

public class CostConfigService {

    /**
     * Written to only by the two plugin transfer methods, which log a failed plugin call before
     * returning null.
     */
    private static Log logger = LogFactory.getLog(CostConfigService.class);

    /**
     * 删除某个方案下的所有的配置信息
     *
     * @param view
     * @param ids
     */
    public static void delCostConfigByPlanBillIds(BeforeDoOperationEventArgs e, Long listOrgId, Set<Long> ids, IFormView view) {
        // Exactly one plan must be selected; selecting two gives a size of 2, cancels the
        // operation and shows a tip instead of deleting anything.
        if (ids.size() != 1) {
            e.setCancel(true);

            String tips = ResManager.loadKDString("删除时仅能选择一张单据。", "CostConfigService_0",
                    "macc-cad-business", new Object[]{});
            view.showTipNotification(tips);
            return;
        }

        // Preset plans are filtered out, so a preset selection yields no rows and the method
        // returns below without cancelling.
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("preset", "=", Boolean.FALSE));

        // The query flattens the plan with its configinfoentity rows, one result row per entry
        // row, with the plan header fields repeated on each row.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costconfigplan",
                "costbill,calmethod,costcalcdimension,preset,org,configinfoentity.costconfig as configid," +
                        "configinfoentity.costconfig.number as confignumber",
                new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return;
        }

        // Row 0 is enough for the header because every row comes from the single selected plan.
        long org = dynamicObjects.get(0).getLong("org");
        // A plan whose org is 0 has no creating org, and deletion of it is refused.
        if (org == 0) {
            e.setCancel(true);
            String tips = ResManager.loadKDString("当前方案不允许删除。", "CostConfigService_1",
                    "macc-cad-business", new Object[]{});
            view.showTipNotification(tips);
            return;
        }

        // The plan must belong to the org the list is currently filtered by; a mismatch cancels
        // the operation.
        if (org != listOrgId.longValue()) {
            e.setCancel(true);
            String tips = ResManager.loadKDString("创建组织与查询组织不一致，不允许删除。", "CostConfigService_2",
                    "macc-cad-business", new Object[]{});
            view.showTipNotification(tips);
            return;
        }

        // configIds gathers the config bill ids to check and delete; isLockConfigsMap groups
        // config numbers by the id of the user holding each lock.
        Set<Long> configIds = new HashSet<>(10);
        Map<Long, Set<String>> isLockConfigsMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long configId = dynamicObject.getLong("configid");
            // Entry rows without a linked config bill are skipped before both the id collection
            // and the lock check.
            if (CadEmptyUtils.isEmpty(configId)) {
                continue;
            }

            configIds.add(configId);

            // A non-empty result means the config bill is held under the "default_netctrl" network
            // lock for cad_costcollectconfig.
            Map<String, String> lockInfo = PermissionHelper
                    .getLockInfo(String.valueOf(configId), "default_netctrl", "cad_costcollectconfig");

            if (CadEmptyUtils.isEmpty(lockInfo)) {
                continue;
            }

            // The lock owner's user id is parsed as a long, so a non-numeric value would throw
            // NumberFormatException here.
            isLockConfigsMap.computeIfAbsent(Long.parseLong(String.valueOf(lockInfo.get("userid"))), p -> new HashSet<>())
                    .add(dynamicObject.getString("confignumber"));
        }

        // Keeps id 0 out of both the reference check and the delete.
        configIds.remove(0L);

        // Builds one message naming each locking user and that user's config numbers. For example,
        // user A holding CFG1 and CFG2 gives A's name with 【CFG1】、【CFG2】, and messages for several
        // users are joined with "；".
        if (!CadEmptyUtils.isEmpty(isLockConfigsMap)) {
            String tips = "";
            DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_usergroup_user", "id,name",
                    new QFilter[]{new QFilter("id", "in", isLockConfigsMap.keySet())});
            // Maps user ids to display names; a user id with no matching row is formatted as the
            // string "null".
            Map<Long, String> userInfoMap = new HashMap<>(16);
            for (DynamicObject user : userInfos) {
                userInfoMap.put(user.getLong("id"), user.getString("name"));
            }

            for (Map.Entry<Long, Set<String>> lockConfig : isLockConfigsMap.entrySet()) {
                Long user = lockConfig.getKey();
                Set<String> confgNums = lockConfig.getValue();
                String numberStr = "";
                for (String confgNum : confgNums) {
                    if (CadEmptyUtils.isEmpty(numberStr)) {
                        numberStr = "【" + confgNum + "】";
                    } else {
                        numberStr = numberStr + "、" + "【" + confgNum + "】";
                    }
                }
                if (CadEmptyUtils.isEmpty(tips)) {
                    tips = String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7",
                            "macc-cad-business", new Object[]{}), userInfoMap.get(user), numberStr);
                } else {
                    tips = tips + "；" + String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7",
                            "macc-cad-business", new Object[]{}), userInfoMap.get(user), numberStr);
                }
            }

            // Any message at all cancels the operation, so deletion proceeds only when none of the
            // config bills is locked.
            if (!CadEmptyUtils.isEmpty(tips)) {
                String showTips = String.format(ResManager.loadKDString("%s删除失败。", "CostConfigService_8",
                        "macc-cad-business", new Object[]{}), tips);
                e.setCancel(true);
                view.showTipNotification(showTips);
                return;
            }
        }

        // With no config bills left there is nothing to check or delete, and the operation is not
        // cancelled.
        if (configIds.isEmpty()) {
            return;
        }

        // costBill is the entity number of the source bill type, used below as the entity to
        // search for references.
        String costBill = dynamicObjects.get(0).getString("costbill");
        String calMethod = dynamicObjects.get(0).getString("calmethod");
        Long dimension = dynamicObjects.get(0).getLong("costcalcdimension");

        //检查配置单是否被引用
        boolean configBillIsRef = configBillIsRef(costBill, configIds);
        // A single referencing source bill blocks the whole deletion; no config bill is deleted in
        // that case.
        if (configBillIsRef) {
            //当前配置单已被引用 不允许删除
            e.setCancel(true);
            String tips = ResManager.loadKDString("当前配置单已被引用，删除失败。", "CostConfigService_5",
                    "macc-cad-business", new Object[]{});
            view.showTipNotification(tips);
        } else {
            // When the plan belongs to the root org, the matching preset plan is handed to the
            // root org before the config bills are deleted.
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (org == rootOrgId) {
                // The preset counterpart is found by org 0, preset, and the same cost bill,
                // calculation method, dimension and app as the plan being deleted.
                QFilter reFilter = new QFilter("org", "=", 0L);
                reFilter.and("preset", "=", true);
                reFilter.and("costbill", "=", costBill);
                reFilter.and("calmethod", "=", calMethod);
                reFilter.and("costcalcdimension", "=", dimension);
                reFilter.and("appnum", "=", view.getFormShowParameter().getAppId());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "id",
                        new QFilter[]{reFilter});
                if (dynamicObject != null) {
                    long id = dynamicObject.getLong("id");

                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costconfigplan");
                    DynamicObject result = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
                    // The record is loaded in full so that saving it changes only the org and
                    // keeps its other fields.
                    result.set("org", rootOrgId);

                    //修改预置方案的组织为根组织
                    SaveServiceHelper.save(new DynamicObject[]{result});
                }
            }

            //删除配置单
            EntityUtil.deleteBill(configIds, "cad_costcollectconfig");
        }
    }

    /**
     * 复制时创建配置单
     *
     * @param selOrg 当前复制配置单的默认组织
     * @param id     源配置单id
     * @return
     */
    public static Long copyConfigBill(long selOrg, long id) {
        // Loads the full source bill including its entries, so the clone carries every field.
        MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType("cad_costcollectconfig");
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(id,
                        mainEntityType);
        Date nowTime = new Date();
        // A source id that no longer exists makes the method return null without saving anything.
        if (dynamicObject != null) {
            long currUserId = RequestContext.get().getCurrUserId();
            // The clone is saved as a new bill below, and its id is read from the save result
            // rather than from the source.
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject newDataEntity = (DynamicObject) cloneUtils.clone(dynamicObject);

            // Requests one number from the code rule for the login org; if no number comes back,
            // the number field is set to null.
            String[] batchNumber =
                    CodeRuleServiceHelper.getBatchNumber("cad_costcollectconfig",
                            newDataEntity, RequestContext.get().getLoginOrg(), 1);
            newDataEntity.set("number", batchNumber != null && batchNumber.length > 0 ? batchNumber[0] : null);
            // Both the reference property and its _id property are set for creator and modifier,
            // and again for org below.
            newDataEntity.set("creator", currUserId);
            newDataEntity.set("creator_id", currUserId);
            newDataEntity.set("createtime", nowTime);
            newDataEntity.set("modifier", currUserId);
            newDataEntity.set("modifier_id", currUserId);
            newDataEntity.set("modifytime", nowTime);
            newDataEntity.set("org", selOrg);
            newDataEntity.set("org_id", selOrg);
            // A copy is never preset and starts with an empty remark, whatever the source bill
            // had.
            newDataEntity.set("preset", false);
            newDataEntity.set("remark", null);

            // save returns Object[], which is cast to DynamicObject[]; the id of the first saved
            // bill is returned, and an empty result gives null.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDataEntity});
            DynamicObject[] result = (DynamicObject[]) save;
            if (result.length > 0) {
                return result[0].getLong("id");
            }
        }
        return null;
    }

    /**
     * 删除配置明细
     *
     * @param model
     * @param view
     * @param e
     */
    public static void deleteEntry(IDataModel model, IFormView view, BeforeDoOperationEventArgs e) {
        // getDataEntity(true) loads the full entity, so the configinfoentity rows are present for
        // the loop below.
        DynamicObjectCollection configInfoEntity = model.getDataEntity(true).getDynamicObjectCollection(
                "configinfoentity");

        EntryGrid entry = view.getControl("configinfoentity");

        // With no selected rows the method returns without cancelling and leaves nothing in the
        // page cache.
        if (CadEmptyUtils.isEmpty(entry.getSelectRows())) {
            return;
        }

        // Grid selections are zero-based while seq is one-based, so the row with seq 3 matches
        // selection index 2.
        List<Integer> selectRows = new ArrayList<>(10);
        for (int selectRow : entry.getSelectRows()) {
            selectRows.add(selectRow);
        }

        Set<Long> configIds = new HashSet<>(10);
        Map<Long, Set<String>> isLockConfigsMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : configInfoEntity) {
            if (selectRows.contains(dynamicObject.getInt("seq") - 1)) {
                // Only rows the user selected contribute ids and lock checks; the others are
                // ignored.
                configIds.add(dynamicObject.getLong("costconfig.id"));

                Map<String, String> lockInfo = PermissionHelper
                        .getLockInfo(dynamicObject.getString("costconfig.id"), "default_netctrl", "cad_costcollectconfig");
                if (CadEmptyUtils.isEmpty(lockInfo)) {
                    continue;
                }

                isLockConfigsMap.computeIfAbsent(Long.parseLong(String.valueOf(lockInfo.get("userid"))), p -> new HashSet<>())
                        .add(dynamicObject.getString("costconfig.number"));
            }
        }

        // An unlinked selected row gives id 0 here, which is dropped so it is never checked or
        // deleted.
        configIds.remove(0L);

        // Same lock message as plan deletion: one clause per locking user listing that user's
        // config numbers, then the operation is cancelled.
        if (!CadEmptyUtils.isEmpty(isLockConfigsMap)) {
            String tips = "";
            DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_usergroup_user", "id,name",
                    new QFilter[]{new QFilter("id", "in", isLockConfigsMap.keySet())});
            Map<Long, String> userInfoMap = new HashMap<>(16);
            for (DynamicObject user : userInfos) {
                userInfoMap.put(user.getLong("id"), user.getString("name"));
            }

            for (Map.Entry<Long, Set<String>> lockConfig : isLockConfigsMap.entrySet()) {
                Long user = lockConfig.getKey();
                Set<String> confgNums = lockConfig.getValue();
                String numberStr = "";
                for (String confgNum : confgNums) {
                    if (CadEmptyUtils.isEmpty(numberStr)) {
                        numberStr = "【" + confgNum + "】";
                    } else {
                        numberStr = numberStr + "、" + "【" + confgNum + "】";
                    }
                }
                if (CadEmptyUtils.isEmpty(tips)) {
                    tips = String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7",
                            "macc-cad-business", new Object[]{}), userInfoMap.get(user), numberStr);
                } else {
                    tips = tips + "；" + String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7",
                            "macc-cad-business", new Object[]{}), userInfoMap.get(user), numberStr);
                }
            }

            if (!CadEmptyUtils.isEmpty(tips)) {
                String showTips = String.format(ResManager.loadKDString("%s删除失败。", "CostConfigService_8",
                        "macc-cad-business", new Object[]{}), tips);
                e.setCancel(true);
                view.showTipNotification(showTips);
                return;
            }
        }

        // With no cost bill set, getConfigBillRef receives null and returns an empty map, so the
        // reference check passes.
        DynamicObject costBill = model.getDataEntity().getDynamicObject("costbill");
        //检查配置单是否被引用
        Map<Long, String> configBillRefMap = getConfigBillRef(costBill == null ? null
                : costBill.getString("id"), configIds);

        // Every referenced config number is listed; for example, CFG1 and CFG2 are shown as
        // 【CFG1】、【CFG2】 in one tip.
        if (!CadEmptyUtils.isEmpty(configBillRefMap)) {

            String numberStr = "";
            for (Map.Entry<Long, String> configBillRef : configBillRefMap.entrySet()) {
                String number = configBillRef.getValue();
                if (CadEmptyUtils.isEmpty(numberStr)) {
                    numberStr = "【" + number + "】";
                } else {
                    numberStr = numberStr + "、" + "【" + number + "】";
                }
            }

            //当前配置单已被引用 不允许删除
            e.setCancel(true);
            String tips = String.format(ResManager.loadKDString("配置单%s已被引用，删除失败。", "CostConfigService_6",
                    "macc-cad-business", new Object[]{}), numberStr);
            view.showTipNotification(tips);
        } else {
            // Nothing is deleted here; the ids are stored as JSON for realDeleteEntry. An empty
            // set may be stored, and realDeleteEntry then does nothing.
            view.getPageCache().put("deleteConfigId", SerializationUtils.toJsonString(configIds));
        }
    }

    /**
     * Must run after deleteEntry on the same page, because it reads the ids that deleteEntry
     * parked; if nothing is parked, it does nothing.
     */
    public static void realDeleteEntry(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String deleteConfigIdStr = pageCache.get("deleteConfigId");

        if (CadEmptyUtils.isEmpty(deleteConfigIdStr)) {
            return;
        }

        // The ids are read back as a raw Set from the JSON that deleteEntry wrote.
        Set<Long> delConfigIdSet = SerializationUtils.fromJsonString(deleteConfigIdStr, Set.class);
        if (CadEmptyUtils.isEmpty(delConfigIdSet)) {
            return;
        }

        //删除配置单
        EntityUtil.deleteBill(delConfigIdSet, "cad_costcollectconfig");

        // Clearing the key stops a second call from deleting the same bills again.
        pageCache.put("deleteConfigId", null);
    }

    /**
     * 判断配置是否被生成费用归集单引用
     *
     * @param ids
     * @return
     */
    public static boolean configBillIsRef(String sourceBillId, Set<Long> ids) {
        //查看源单是否有collconfig字段
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillId);

        // Only top-level properties are scanned. A source bill type without a collconfig field
        // cannot reference config bills, so the result is false without a query.
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        boolean configIdExist = false;
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("collconfig".equals(name)) {
                configIdExist = true;
                break;
            }
        }
        if (!configIdExist) {
            return configIdExist;
        }

        QFilter idFilter = new QFilter("collconfig", "in", ids);
        // Returns true as soon as any one source bill points at any of the ids.
        return QueryServiceHelper.exists(sourceBillId, new QFilter[]{idFilter});
    }

    /**
     * 判断配置是否被生成费用归集单引用
     *
     * @param sourceBillId
     * @param ids
     * @return
     */
    public static Map<Long, String> getConfigBillRef(String sourceBillId, Set<Long> ids) {
        // Maps each referenced config id to its number; the map is empty when the source or ids
        // are empty or the source has no collconfig field.
        Map<Long, String> configBillRefMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(sourceBillId) || CadEmptyUtils.isEmpty(ids)) {
            return configBillRefMap;
        }

        //查看源单是否有collconfig字段
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillId);

        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        boolean configIdExist = false;
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("collconfig".equals(name)) {
                configIdExist = true;
                break;
            }
        }
        if (!configIdExist) {
            return configBillRefMap;
        }

        QFilter idFilter = new QFilter("collconfig", "in", ids);
        DynamicObjectCollection configRefDyos = QueryServiceHelper
                .query(sourceBillId, "collconfig.id collconfig,collconfig.number collconfignumber",
                        new QFilter[]{idFilter});

        // Several source bills citing the same config bill collapse into one map entry, because
        // they share the key.
        for (DynamicObject configRefDyo : configRefDyos) {
            configBillRefMap.put(configRefDyo.getLong("collconfig"), configRefDyo.getString("collconfignumber"));
        }

        return configBillRefMap;
    }

    /**
     * 执行Excel公式
     *
     * @param bizBill
     * @param formulaStr
     * @param formulaFields
     * @return
     */
    public static Object execExcelFormula(DynamicObject bizBill, String formulaStr, Set<String> formulaFields) {
        // formulaStr is a serialized CRFormula; its expression is evaluated with one variable per
        // field, read from the bill under the same name.
        Map<String, Object> variableMap = new HashMap<>(16);
        // Any missing input gives null, so the engine is never called without variables.
        if (bizBill == null || CadEmptyUtils.isEmpty(formulaStr) || CadEmptyUtils.isEmpty(formulaFields)) {
            return null;
        }

        CRFormula formulaObj = SerializationUtils.fromJsonString(formulaStr, CRFormula.class);
        String expression = formulaObj.getExpression();
        for (String formulaField : formulaFields) {
            // For example, the fields {qty, price} on a bill with qty 2 and price 5 give the
            // variables {qty=2, price=5} for the expression qty*price.
            variableMap.put(formulaField, bizBill.get(formulaField));
        }

        return FormulaEngine.execExcelFormula(expression, variableMap);
    }

    /**
     * 获取配置单中 公式中存在的字段
     *
     * @param config
     */
    public static Map<String, Set<String>> getFormulaFieldMap(DynamicObject config) {
        // Keys are target cost fields and values are the source fields their formulas read; a null
        // config gives an empty map.
        Map<String, Set<String>> fieldsMap = new HashMap<>(16);
        if (config == null) {
            return fieldsMap;
        }

        //获取字段映射、解析公式，调用公式
        DynamicObjectCollection mappingEntryEntity = config.getDynamicObjectCollection("fieldmapentity");
        for (DynamicObject mapping : mappingEntryEntity) {
            String formula = mapping.getString("formula");
            //选择公式并且公式不为空
            if ("1".equals(mapping.getString("selectvalue")) && !CadEmptyUtils.isEmpty(formula)) {
                Set<String> formulaField = getFormulaField(formula);
                // Two mapping rows that target the same cost field merge their formula fields into
                // one set.
                fieldsMap.computeIfAbsent(mapping.getString("costfield"), p -> new HashSet<>()).addAll(formulaField);
            }
        }

        return fieldsMap;
    }

    /**
     * 获取公式中涉及的字段 如1+abc.tet
     *
     * @param formulaStrJson
     * @return
     */
    public static Set<String> getFormulaField(String formulaStrJson) {
        // Collects field references by walking the parsed expression. A top-level binary
        // expression is walked fully; for a top-level function call, each parameter is handled.
        // For example, a.b+1 gives {a.b}, and SUM(x, y*z) gives {x, y, z}.
        Set<String> fields = new HashSet<>(16);

        // An empty input gives an empty set without parsing.
        if (CadEmptyUtils.isEmpty(formulaStrJson)) {
            return fields;
        }

        CRFormula formula = SerializationUtils.fromJsonString(formulaStrJson, CRFormula.class);
        String expression = formula.getExpression();

        Expr expr = FormulaEngine.parseFormula(expression);

        if (expr instanceof BinaryExpr) {
            Set<String> formulaFieldByBinaryExpr = getFormulaFieldByBinaryExpr(expr);
            fields.addAll(formulaFieldByBinaryExpr);
        } else if (expr instanceof FunCall) {
            // For a function call, only its direct parameters are examined, each one a field id or
            // a binary expression.
            Expr[] params = ((FunCall) expr).getParams();
            if (CadEmptyUtils.isEmpty(params)) {
                return fields;
            }

            for (Expr param : params) {
                if (param instanceof CompoundId) {
                    // A field reference is recorded as the text returned by CompoundId.toString.
                    fields.add(((CompoundId) param).toString());
                } else if (param instanceof BinaryExpr) {
                    Set<String> formulaFieldByBinaryExpr = getFormulaFieldByBinaryExpr(param);
                    fields.addAll(formulaFieldByBinaryExpr);
                }
            }
        }

        return fields;
    }

    /**
     * Recursively collects the field ids on both sides of a binary expression; operands of any
     * other kind add nothing. For example, (a+b)*c recurses into a+b and gives {a, b, c}.
     */
    private static Set<String> getFormulaFieldByBinaryExpr(Expr expr) {
        Set<String> fields = new HashSet<>(16);
        if (expr == null) {
            return fields;
        }

        // A bare field id passed in directly is returned as a one-element set.
        if (expr instanceof CompoundId) {
            fields.add(((CompoundId) expr).toString());
            return fields;
        }

        // 双目运算式
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            if (binaryExpr.getLeft() instanceof CompoundId) {
                fields.add(((CompoundId) binaryExpr.getLeft()).toString());
            } else if (binaryExpr.getLeft() instanceof BinaryExpr) {
                fields.addAll(getFormulaFieldByBinaryExpr(binaryExpr.getLeft()));
            }

            if (binaryExpr.getRight() instanceof CompoundId) {
                fields.add(((CompoundId) binaryExpr.getRight()).toString());
            } else if (binaryExpr.getRight() instanceof BinaryExpr) {
                fields.addAll(getFormulaFieldByBinaryExpr(binaryExpr.getRight()));
            }
        }

        return fields;
    }

    /**
     * 选择成本中心时，根据源单属性获取成本中心
     *
     * @param bizBill                     选择源单
     * @param sourceField                 取的的源单字段--成本中心字段
     * @param costCenterSourceDataMap     工作中心 管理组织信息 主数据
     * @param srcCostCenterSourceData     源单中的工作中心、管理组织等主数据值
     * @param sourceDateFiled             读取源单中的时间取值字段，过滤主体
     * @param costCenterTypeAndSourceFieldMap
     * @return
     */
    public static DynamicObject getCostCenterBySrcBill(DynamicObject bizBill, String sourceField,
            Map<String, List<DynamicObject>> costCenterSourceDataMap, Object srcCostCenterSourceData,
            String sourceDateFiled, Map<String, String> costCenterTypeAndSourceFieldMap) {
        // sourceField is a comma-separated list of candidate fields, tried in order until one of
        // them resolves a cost center.
        DynamicObject costCenter = null;
        if (CadEmptyUtils.isEmpty(sourceField)) {
            return null;
        }

        String[] splitCostCenterField = sourceField.split(",");
        for (String splitCostCenter : splitCostCenterField) {
            if (CadEmptyUtils.isEmpty(splitCostCenter)) {
                continue;
            }

            //直接是成本中心的
            if (splitCostCenter.contains("costcenter")) {
                //根据源字段 获取源字段数据
                Object costCenterId = bizBill.get(splitCostCenter) == null ? 0L : bizBill.get(splitCostCenter);
                if (!CadEmptyUtils.isEmpty(String.valueOf(costCenterId))) {
                    costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                            EntityMetadataCache.getDataEntityType("bos_costcenter"));
                }

            } else {
                // For a field whose name contains "workcenter", the caller-supplied source value
                // is looked up under the key "mpdm_workcentre@" plus that value and matched by the
                // bill date.
                if (splitCostCenter.contains("workcenter") && srcCostCenterSourceData != null) {
                    Date bizDate = bizBill.getDate(sourceDateFiled);
                    List<DynamicObject> costCenterSourceList = costCenterSourceDataMap
                            .get("mpdm_workcentre" + "@" + srcCostCenterSourceData);
                    costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
                }

                // A cost center found through the work centre mapping ends the search before the
                // general lookup runs.
                if (costCenter != null) {
                    break;
                }

                // Otherwise the candidate field is resolved by getCostCenter, which reads its own
                // source value from the bill.
                costCenter = getCostCenter(bizBill, splitCostCenter, costCenterSourceDataMap,
                        sourceDateFiled, costCenterTypeAndSourceFieldMap);
            }

            if (costCenter != null) {
                break;
            }
        }

        return costCenter;
    }

    /**
     * Resolves a cost center from a bill field through the preloaded mapping lists, keyed as
     * type@value, and picks the one effective on the bill date.
     */
    private static DynamicObject getCostCenter(DynamicObject bizBill, String costCenterField,
            Map<String, List<DynamicObject>> costCenterSourceDataMap, String sourceDateFiled,
            Map<String, String> costCenterTypeAndSourceFieldMap) {
        DynamicObject costCenter = null;
        Object srcCostCenterSourceData = null;

        if (bizBill == null || CadEmptyUtils.isEmpty(costCenterSourceDataMap) || CadEmptyUtils
                .isEmpty(costCenterField)) {
            return costCenter;
        }

        // For productworkshop, the workshop org under that field is used as the source value
        // instead of the field itself.
        if ("productworkshop".equals(costCenterField)) {
            srcCostCenterSourceData = bizBill.get(costCenterField + ".workshoporg");
        } else {
            srcCostCenterSourceData = bizBill.get(costCenterField);
        }

        // When the field has a configured source type, only that type's mapping is tried.
        if (!CadEmptyUtils.isEmpty(costCenterTypeAndSourceFieldMap) && costCenterTypeAndSourceFieldMap
                .containsKey(costCenterField)) {
            String srcType = costCenterTypeAndSourceFieldMap.get(costCenterField);
            Date bizDate = bizBill.getDate(sourceDateFiled);
            List<DynamicObject> costCenterSourceList = costCenterSourceDataMap
                    .get(srcType + "@" + srcCostCenterSourceData);
            costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
        } else {
            // With no configured type, the work centre, admin org and org mappings are tried in
            // that order. For field value 100, the keys are mpdm_workcentre@100, then
            // bos_adminorg@100, then bos_org@100.
            Date bizDate = bizBill.getDate(sourceDateFiled);
            List<DynamicObject> costCenterSourceList = costCenterSourceDataMap
                    .get("mpdm_workcentre" + "@" + srcCostCenterSourceData);
            costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);

            if (costCenter == null) {
                costCenterSourceList = costCenterSourceDataMap.get("bos_adminorg@" + srcCostCenterSourceData);
                costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
            }

            if (costCenter == null) {
                costCenterSourceList = costCenterSourceDataMap.get("bos_org@" + srcCostCenterSourceData);
                costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
            }
        }

        return costCenter;
    }

    /**
     * Returns the cost center of the first mapping whose half-open range effectdate <= bizDate <
     * expdate holds, in list order; a null date or an empty list gives null.
     */
    public static DynamicObject getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
        DynamicObject costCenter = null;
        if (bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)) {
            return null;
        }

        for (DynamicObject costCenterSource : costCenterSourceList) {
            // For example, with effect time 100 and expiry time 200, a bill time of 150 matches,
            // while 200 falls to the next mapping.
            if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() && costCenterSource
                    .getDate("expdate").getTime() > bizDate.getTime()) {
                costCenter = costCenterSource.getDynamicObject("costcenter");
                break;
            }
        }

        return costCenter;
    }

    /**
     * The config's "plugin" field names a class that is loaded by reflection, created through its
     * no-argument constructor once per call, and used as an ITargetBillTransfer.
     */
    public static DynamicObject doTransferForPlugin(DynamicObject bizBill, DynamicObject collConfig,
            DynamicObjectCollection fieldMappingEntryColl) {
        String policyclass = collConfig.getString("plugin");
        // A config without a plugin gives null, the same result as a failed plugin call.
        if (CadEmptyUtils.isEmpty(policyclass)) {
            return null;
        }

        // Any failure, such as a missing class, a failed cast or an exception from the plugin, is
        // logged and turned into null.
        try {
            Class<?> transferClass = Class.forName(policyclass);
            ITargetBillTransfer transfer = (ITargetBillTransfer) transferClass.newInstance();
            return transfer.getTargetBill(bizBill, collConfig, fieldMappingEntryColl);// 调用接口方法
        } catch (Exception e) {
            logger.error("调用插件-源单转换为目标单失败", e);
            return null;
        }
    }

    /**
     * Same reflective call as doTransferForPlugin, except the plugin must implement
     * ITargetBillTransferForEca and also receives the collection context.
     */
    public static DynamicObject doTransferForPluginForEca(
            DynamicObject bizBill, DynamicObject collConfig,
            DynamicObjectCollection fieldMappingEntryColl, CollConifgContext context) {

        String policyclass = collConfig.getString("plugin");
        if (CadEmptyUtils.isEmpty(policyclass)) {
            return null;
        }

        // Failures here are also logged and give null, so callers cannot tell them apart from a
        // plugin that returned null.
        try {
            Class<?> transferClass = Class.forName(policyclass);
            ITargetBillTransferForEca transfer = (ITargetBillTransferForEca) transferClass.newInstance();
            return transfer.getTargetBill(bizBill, collConfig, fieldMappingEntryColl, context);// 调用接口方法
        } catch (Exception e) {
            logger.error("调用插件-源单转换为目标单失败", e);
            return null;
        }
    }

}
