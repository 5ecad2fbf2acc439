/*
 * Shared base for period-end cost calculation settle tasks. buildCalcParam fills a JSON parameter
 * object with the context's organization, cost account, period, date range and currency plus fixed
 * defaults. mergeCalParam then replaces most of those defaults with the options stored in a saved
 * calculation scheme. Every result built through getCalcSettleResult carries a link to the
 * calculation wizard form. Progress is read from the task record whose id subclasses store in
 * taskRecordId.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 期末成本计算基类
 *
 */
public abstract class AcaTerminalBaseTask extends AbstractSettleTask {
    /**
     * Id of the task record of the current calculation run. It stays 0 until a subclass assigns
     * one, and it is volatile so that a read from another thread, such as in getProgress, sees the
     * latest written id.
     */
    protected volatile long taskRecordId = 0;
    protected static final String CALC_PERM = "4730fc9f000025ae";
    protected static final String CHECK_PERM = "0K6+MBJCKDS2";
    /**
     * Wizard form entity, used as the page to open, as the entity in permission checks, and as the
     * only scheme formid that mergeCalParam accepts.
     */
    protected static final String ENTITY = "aca_terminalcalwizards";

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage stepPage = new SettleJumpPage();
        stepPage.setName(ResManager.loadKDString("期末成本计算向导",
                "AcaTerminalBaseTask_0", "macc-cad-business", new Object[0]));
        stepPage.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        stepPage.setSourcepage(ENTITY);
        Map<String, Object> param = new HashMap<>(10);
        param.put("orgId", context.getOrgId());
        stepPage.setParam(param);
        return Collections.singletonList(stepPage);
    }

    /**
     * Adds the wizard link after any pages the parent result already holds, so every result a
     * subclass builds through this method also points back to the wizard.
     */
    @Override
    protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
        CalcSettleResult result = super.getCalcSettleResult(status, remark, remarkTag);
        result.getJumpPages().addAll(this.getSourcePageParam());
        return result;
    }

    @Override
    public boolean enableProgress() {
        return true;
    }

    /**
     * Reads the progress field of the current task record. It returns 0 when no record id is set
     * yet or when the record cannot be loaded.
     */
    @Override
    public int getProgress() {
        if (!CadEmptyUtils.isEmpty(taskRecordId)) {
            DynamicObject taskRecord = BusinessDataServiceHelper
                    .loadSingle(taskRecordId, "sca_taskrecord", "progress");
            if (taskRecord != null) {
                return taskRecord.getInt("progress");
            }
        }
        return 0;
    }

    /**
     * The dates are written as formatted strings with seconds. Every key from allinvmatcalout
     * onward is a default, and all of them except conversionsubdetail can be overwritten by
     * mergeCalParam from a scheme.
     */
    protected JSONObject buildCalcParam() {
        JSONObject calcParamJs = new JSONObject();
        calcParamJs.put("org", context.getOrgId());
        calcParamJs.put("costaccount", context.getCostaccountId());
        calcParamJs.put("period", context.getPeriodId());
        calcParamJs.put("startDate", DateUtils.formatDate(context.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        calcParamJs.put("endDate", DateUtils.formatDate(context.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        calcParamJs.put("currencyId", context.getCurrencyId());
        // 默认参数
        calcParamJs.put("allinvmatcalout", true);
        calcParamJs.put("calcreduct", false);
        calcParamJs.put("calccmpanal", false);
        calcParamJs.put("conversionsubdetail", false);
        calcParamJs.put("nestmatcheck", 4000);
        calcParamJs.put("matlevelonecalout", true);
        calcParamJs.put("nestmatautorework", false);
        calcParamJs.put("importfacttransfer", false);
        calcParamJs.put("calcsize", 1);
        calcParamJs.put("negaunitpricedeal", false);
        calcParamJs.put("calSchemeId", 0L);

        return calcParamJs;
    }

    /**
     * 合并期末成本计算参数
     */
    protected void mergeCalParam(JSONObject targetObj, String calParam) {
        // Each guard below returns early and leaves targetObj with its current values: empty text,
        // JSON that parses to null, no calscheme id, no scheme row, or a scheme saved for another
        // form. For example, calParam {} has no calscheme key, so getLong gives null and the
        // method stops at the id check.
        logger.info("期末成本计算方案信息：{}", calParam);
        if (StringUtils.isEmpty(calParam)) {
            return;
        }
        JSONObject srcObj = JSON.parseObject(calParam);
        if (srcObj == null) {
            return;
        }
        Long schemeId = srcObj.getLong("calscheme");
        if (CadEmptyUtils.isEmpty(schemeId)) {
            return;
        }
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject schemeDyn = QueryServiceHelper.queryOne("cad_query_scheme", "id,formid,schemestr_tag", new QFilter[]{filter});
        if (schemeDyn == null) {
            logger.info("期末成本计算未找到方案信息：{}", schemeId);
            return;
        }
        String entityId = schemeDyn.getString("formid");
        // A scheme row is used only when its formid is the wizard entity, which is also the type
        // toDynamicObject deserializes the scheme with.
        if (!ENTITY.equals(entityId)) {
            logger.info("期末成本计算的方案实体不匹配：{}", entityId);
            return;
        }
        try {
            // Values are copied field by field from the deserialized wizard form, so a key missing
            // from this list, such as conversionsubdetail, keeps its default.
            DynamicObject schemeSrcDyn = toDynamicObject(schemeDyn.getString("schemestr_tag"), entityId);

            targetObj.put("allinvmatcalout", schemeSrcDyn.getBoolean("allinvmatcalout"));
            targetObj.put("calcreduct", schemeSrcDyn.getBoolean("calcreduct"));
            targetObj.put("calccmpanal", schemeSrcDyn.getBoolean("calccmpanal"));
            targetObj.put("nestmatcheck", schemeSrcDyn.getInt("nestmatcheck"));
            targetObj.put("matlevelonecalout", schemeSrcDyn.getBoolean("matlevelonecalout"));
            targetObj.put("nestmatautorework", schemeSrcDyn.getBoolean("nestmatautorework"));
            targetObj.put("importfacttransfer", schemeSrcDyn.getBoolean("importfacttransfer"));
            targetObj.put("calcsize", schemeSrcDyn.getInt("calcsize"));
            targetObj.put("negaunitpricedeal", schemeSrcDyn.getBoolean("negaunitpricedeal"));
            // calSchemeId is replaced only when the scheme references a calculation scheme.
            // Otherwise it keeps its previous value, which is 0L when targetObj came from
            // buildCalcParam.
            DynamicObject calScheme = schemeSrcDyn.getDynamicObject("calscheme");
            if (calScheme != null) {
                targetObj.put("calSchemeId", calScheme.getLong("id"));
            }

        } catch (Exception ex) {
            // The exception is logged and then rethrown, so a scheme that fails to parse aborts
            // the caller instead of letting it run with defaults.
            logger.info("期末成本计算的方案解析报错：", ex);
            throw ex;
        }

    }

    /**
     * Same deserialization that mergeCalParam uses, but the formid from the row is taken as given,
     * with no check against the wizard entity.
     */
    protected DynamicObject getFormDycByScheme(DynamicObject schemeDyc) {
        String filterSchemeStr = schemeDyc.getString("schemestr_tag");
        String entityId = schemeDyc.getString("formid");
        DynamicObject formDyc = toDynamicObject(filterSchemeStr, entityId);
        return formDyc;
    }

    /**
     * The scheme text is a JSON map whose custfilters entry holds the serialized form data. An
     * empty scheme yields a blank object of the entity type instead.
     */
    private DynamicObject toDynamicObject(String schemeJson, String entityId) {
        DynamicObjectType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(mainEntityType);
        }
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String custfilters = (String) filterMap.get("custfilters");
        // The binder ties deserialization to the entity type, so property names in custfilters are
        // resolved against that form's metadata. BusinessDataReader.loadRefence is then called
        // with the same type before the object is returned.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(mainEntityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
        BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, mainEntityType);
        return fromDataDyc;
    }
}
