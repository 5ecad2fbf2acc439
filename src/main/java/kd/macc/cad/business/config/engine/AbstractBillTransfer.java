/*
 * Converts business bills into target bills according to a collection configuration. The public
 * doTransfer first loads shared state that subclasses read through the protected fields: the
 * config's field and rule mapping entries, its formula fields, and the periods of the cost
 * account's current period type. It then resolves the source entry entity and the cost center
 * source types. Next it passes each non-null bill to the abstract per-bill hook, and last it calls
 * doTransferAfter once with the same result.
 */
package kd.macc.cad.business.config.engine;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class AbstractBillTransfer implements IBillTransfer {

    protected CollConifgContext context;

    protected DynamicObject collConfig;

    protected String calMethod;

    protected String entryEntity;

    /**
     * Never filled here; it is left to subclasses, and as an instance field it keeps entries
     * across calls.
     */
    protected Map<Long, DynamicObject> srcIdTargetBillMap = Maps.newHashMap();

    protected DynamicObjectCollection fieldMappingEntryColl;

    protected DynamicObjectCollection ruleMappingEntryColl;

    protected Map<String, Set<String>> formulaFieldMap;

    /**
     * Maps a source field name to the entity type it references; it is only added to, so entries
     * from an earlier call on the same instance remain.
     */
    protected Map<String, String> costCenterTypeAndSourceFieldMap = Maps.newHashMap();

    //当前期间类型下的会计期间
    protected Map<Object, DynamicObject> periodIdMap = Maps.newHashMap();

    @Override
    public BillTransferResult doTransfer(DynamicObject[] bizBills, DynamicObject collConfigDyo,
                                         CollConifgContext context) {
        this.context = context;
        this.collConfig = collConfigDyo;
        this.calMethod = collConfig.getString("calmethod");
        fieldMappingEntryColl = collConfigDyo.getDynamicObjectCollection("fieldmapentity");
        ruleMappingEntryColl = collConfigDyo.getDynamicObjectCollection("costruleinfoentity");
        formulaFieldMap = CostConfigService.getFormulaFieldMap(collConfig);
        // The period map is replaced only when a current period type exists; otherwise it keeps
        // its earlier contents, which start empty.
        DynamicObject currentPeriodType = PeriodHelper.getCurrentPeriodType(this.context.getParam().getCostAccountId());
        if (currentPeriodType != null) {
            Long periodType = Long.parseLong(currentPeriodType.getPkValue().toString());
            QFilter qFilter = new QFilter("periodtype.id", "=", periodType);
            periodIdMap = BusinessDataServiceHelper.loadFromCache("bd_period", qFilter.toArray());
        }
        // Must run after fieldMappingEntryColl is assigned above, because it scans those rows.
        setEntryEntity();
        BillTransferResult result = new BillTransferResult();
        for (DynamicObject bill : bizBills) {
            if (bill == null) {
                continue;
            }

            doTransfer(bill, result);

        }
        doTransferAfter(result);
        return result;
    }

    /**
     * Called once per non-null bill, in array order; each call adds its output and errors to the
     * one shared result.
     */
    protected abstract void doTransfer(DynamicObject bill, BillTransferResult result);

    /**
     * Hook run after all bills; it does nothing unless a subclass overrides it.
     */
    protected void doTransferAfter(BillTransferResult result) {

    }

    /**
     * Scans mapping rows in order. Any source field with a dot sets entryEntity to the text before
     * the first dot, so "entryentity.material" gives "entryentity", and a later dotted row
     * overwrites an earlier one.
     */
    private void setEntryEntity() {
        if (CadEmptyUtils.isEmpty(fieldMappingEntryColl)) {
            return;
        }
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            if (!CadEmptyUtils.isEmpty(sourceField) && sourceField.contains(".")) {
                entryEntity = sourceField.split("\\.")[0];
            }
            // A costcenter source may list several comma-separated fields. Each field is typed by
            // the helper set it belongs to, checked in the order work centre, admin org, org; a
            // field in none of them is skipped.
            if ("costcenter".equals(costField)) {
                String[] splits = sourceField.split(",");
                for (String split : splits) {
                    if (ImportServiceHelper.workCenterFields.contains(split)) {
                        costCenterTypeAndSourceFieldMap.put(split, "mpdm_workcentre");
                    } else if (ImportServiceHelper.adminOrgFields.contains(split)) {
                        costCenterTypeAndSourceFieldMap.put(split, "bos_adminorg");
                    } else if (ImportServiceHelper.orgFields.contains(split)) {
                        costCenterTypeAndSourceFieldMap.put(split, "bos_org");
                    }
                }
            }

            // Stops only once both an entry entity and at least one cost center type are known;
            // otherwise every row is scanned.
            if (!CadEmptyUtils.isEmpty(entryEntity) && !CadEmptyUtils.isEmpty(costCenterTypeAndSourceFieldMap)) {
                break;
            }
        }
    }

}
