/*
 * Turns one source-bill row (bizBill) into a material allocation bill of type "aca_matalloc", or
 * hands the whole job to a configured conversion plugin. doTransfer first finds the source date
 * field, then builds a material flag map with getMateralMap. It then walks every field mapping,
 * filling the target by copying a source field, evaluating a formula or using a fixed value.
 * setVersionAuxpty is called whenever a row holds both material and auxpty, and it caches material
 * properties in the context's shared matPropMap. The finished bill goes into the result's
 * source-to-target map, but a rejected cost center or a formula error returns early and adds no
 * target.
 */
package kd.macc.cad.business.config.transfer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 材料分配单规则的转换器
 */
public class MatAllocTransfer extends AbstractBillTransfer {

	/**
	 * Used only to log cost centers that are not allowed to collect this source bill type.
	 */
	private Log logger = LogFactory.getLog(MatAllocTransfer.class);

	@Override
	protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
		// A null bill produces nothing in the result.
		if (null == bizBill) {
			return;
		}
		// 配置了转换插件的从这里执行
		String policyclass = collConfig.getString("plugin");
		// When a plugin class is configured, the plugin builds the target bill and none of the
		// field mappings below are applied.
		if (!CadEmptyUtils.isEmpty(policyclass)) {
			DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, 
					collConfig, fieldMappingEntryColl);
			result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
			return;
		}
		String entity = "aca_matalloc";
		String sourceDateField = "";
		// The first mapping whose cost field is "bizdate" supplies the source date field, which is
		// passed to the cost center lookup. If no such mapping exists, the value stays empty.
		for(DynamicObject field : fieldMappingEntryColl){
            String costField = field.getString("costfield");
            if ("bizdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

		DynamicObject matAllocBill = BusinessDataServiceHelper.newDynamicObject(entity);
		// This flag is reset before each dotted mapping, so version and auxpty are recalculated
		// after every later mapping once both values are present.
		Boolean isSetVersionAuxpty = false;
		String sourceBillEntity = collConfig.getString("sourcebill.id");
		// Computed once per bill, before the loop, so every setVersionAuxpty call shares the same
		// material flags.
		Map<Long, Boolean> materalMap = getMateralMap(bizBill);
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");
			String sourceField = field.getString("sourcefield");
			String selectvalue = field.getString("selectvalue");
			switch (selectvalue) {
			    // 源字段
				case "0":
					// For a dotted cost field such as "entry.material", only the part after the
					// dot is used here. The value is set on the bill object itself, not on an
					// entry row.
					if (costField != null && costField.contains(".")) {
						String entryField = costField.split("\\.")[1];
						DynamicObject row = matAllocBill;
						isSetVersionAuxpty = false;
						
						// Only these seven source bill types copy the rework flag from
						// billentry.isrework.
						if ("im_materialreqoutbill".equals(sourceBillEntity)
								|| "im_mdc_mftproorder".equals(sourceBillEntity)
								|| "im_mdc_mftreturnorder".equals(sourceBillEntity)
								|| "im_mdc_mftfeedorder".equals(sourceBillEntity)
								|| "im_mdc_omoutbill".equals(sourceBillEntity)
								|| "im_mdc_omreturnbill".equals(sourceBillEntity)
								|| "im_mdc_omfeedbill".equals(sourceBillEntity)) {
							row.set("isrework", bizBill.getBoolean("billentry.isrework"));
						}
						
						row.set("sourcebillid", bizBill.get("id"));
						row.set("sourcebillentryid", bizBill.get("entryId"));
						if ("costobject".equals(entryField)) {
							// A missing source value becomes 0L. The cost object is taken from
							// cache and kept only when its billstatus is "C"; otherwise the field
							// is cleared.
							Object costObjectId = bizBill.get(sourceField) == null ? 0L: bizBill.get(sourceField);
							DynamicObject costObject = null;
							if(!CadEmptyUtils.isEmpty(String.valueOf(costObjectId))) {
								costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
										EntityMetadataCache.getDataEntityType("cad_costobject"));
							}
							if(null != costObject && "C".equals(costObject.getString("billstatus"))) {
								row.set(entryField, costObject);
							}
							else {
							    row.set(entryField, null);
							}
						} else if ("material".equals(entryField)) {
							// 物料需同时设置id和原型
							row.set(entryField, bizBill.get(sourceField));
							// Sets the "_id" property as well, so both the id and the reference
							// hold the source value.
							row.set(entryField + "_id", bizBill.get(sourceField));
						} else {
							row.set(entryField, bizBill.get(sourceField));
						}
						
						// Runs as soon as the row has both material and auxpty, whichever mapping
						// supplied the second one.
						if (!isSetVersionAuxpty 
								&& row.get("material") != null 
								&& row.get("auxpty") != null) {
							setVersionAuxpty(row, row.get("material"),
									row.get("auxpty"), this.context.getMatPropMap(), materalMap);
							isSetVersionAuxpty = true;
						}
					} else {
						// A header cost center is resolved from the source bill, using the date
						// field found earlier and the context's cost center source data.
						if ("costcenter".equals(costField)) {
							DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
									this.context.getCostCenterSourceDataMap(), null, sourceDateField,
									costCenterTypeAndSourceFieldMap);
							//======判断成本中心是否能归集该源单类型=====begin==========<
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            // In old-user mode, the cost center must appear in the bill range list
                            // for this source bill type. If it does not, the whole transfer is
                            // abandoned and no target is recorded.
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                if (null != costCenter && !ccsIds.contains(costCenter.getLong("id"))) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                    return;//这里就直接退出
                                }
                            }
                            //======判断成本中心是否能归集该源单类型=====end===========>
                            
							matAllocBill.set(costField, costCenter);
						} else {
							matAllocBill.set(costField, bizBill.get(sourceField));
						}
					}
					break;
				// 计算（excel）
				case "1":
					String formulaStr = field.getString("formula");
					// 计算公式不存在，直接跳过
					if (CadEmptyUtils.isEmpty(formulaStr)) {
						break;
					}
					// These are the fields the formula for this cost field reads from the bill.
					Set<String> formulaFields = formulaFieldMap.get(costField);
					Object value = null;
					try {
						value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
					} catch (Exception e) {
					    // A formula failure adds a message naming the cost field and the
					    // exception, then stops this bill's conversion entirely.
					    Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString(
                                "字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，错误信息：%2$s。", "MatAllocTransfer_0",
                                "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
						return;
					}
					// 不满足计算公式，value为空，进入下个循环
					if (null == value) {
					    break;
					}
					String entryEntity;
					if (costField != null && costField.contains(".")) {
						entryEntity = costField.split("\\.")[0];
						String entryField = costField.split("\\.")[1];
						DynamicObjectCollection entryObjects = matAllocBill.getDynamicObjectCollection(
								entryEntity);
						DynamicObject row;
						// All dotted fields from formula and fixed-value mappings are written to
						// the first row of the entry collection, which is created if the
						// collection is empty. This keeps each target bill to a single entry row.
						if (!CadEmptyUtils.isEmpty(entryObjects)) {
							row = entryObjects.get(0);
						} else {
							row = entryObjects.addNew();
						}
						row.set("sourcebillid", bizBill.get("id"));
						row.set("sourcebillentryid", bizBill.get("entryId"));
						row.set(entryField, value);
					} else {
						matAllocBill.set(costField, value);
					}
					break;
				// 设定值
				case "2":
					if (costField != null && costField.contains(".")) {
						entryEntity = costField.split("\\.")[0];
						String entryField = costField.split("\\.")[1];
						DynamicObjectCollection entryObjects = matAllocBill.getDynamicObjectCollection(
								entryEntity);
						DynamicObject row;
						if (!CadEmptyUtils.isEmpty(entryObjects)) {
							row = entryObjects.get(0);
						} else {
							row = entryObjects.addNew();
						}
						isSetVersionAuxpty = false;
						row.set("sourcebillid", bizBill.get("id"));
						row.set("sourcebillentryid", bizBill.get("entryId"));
						// A cost object receives the whole fixed reference object, while every
						// other field receives only its id.
						if ("costobject".equals(entryField)) {
							row.set(entryField, field.get("sourcedata"));
						} else {
							row.set(entryField, field.get("sourcedata_id"));
						}
						
						if (!isSetVersionAuxpty 
								&& row.get("material") != null 
								&& row.get("auxpty") != null) {
							setVersionAuxpty(row, row.get("material"),
									row.get("auxpty"), this.context.getMatPropMap(), materalMap);
						}
					} else {
						if ("costcenter".equals(costField)) {
							//======判断成本中心是否能归集该源单类型=====begin==========<
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                // The fixed cost center is checked by its sourcedata_id, and only
                                // when a fixed object is actually configured.
                                long costCenterId = field.getLong("sourcedata_id");
                                if (field.get("sourcedata") != null
                                        && !ccsIds.contains(costCenterId)) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                    return;//这里就直接退出
                                }
                            }
                            //======判断成本中心是否能归集该源单类型=====end===========>
							matAllocBill.set(costField, field.get("sourcedata"));
						} else {
							matAllocBill.set(costField, field.get("sourcedata_id"));
						}
					}
					break;
				default:
					break;
			}
		}
		// These fixed fields are set after the mapping loop, so they overwrite any mapped values
		// under the same keys.
		matAllocBill.set("appnum", context.getParam().getAppnum());
		// 设置其它的固定字段
		matAllocBill.set("sourcebillentryid", bizBill.get("entryId"));
		matAllocBill.set("org_id", this.context.getParam().getCalOrgId());
		matAllocBill.set("org", this.context.getParam().getCalOrgId());
		matAllocBill.set("collconfig", collConfig.getLong("id"));
		// 单据编号
		matAllocBill.set("billno",
				bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")));
		matAllocBill.set("srcbilltype", bizBill.getString("billtype"));
		// The source audit date is filled from auditdate only when no mapping has already set it.
		if (null == matAllocBill.get("nsrcauditdate")) {
		    matAllocBill.set("nsrcauditdate", bizBill.getDate("auditdate"));
		}
		result.getSrcAndTargetBillsMap().put(bizBill, matAllocBill);
	}

	// 获取当前分录源单字段中的物料集合
	private Map<Long, Boolean> getMateralMap(DynamicObject bizBill) {
		// Collects material ids from source-field mappings (read from bizBill) and from
		// fixed-value mappings (sourcedata_id). Formula mappings are not included. A duplicate id
		// collapses into one entry of the set.
		Set<Long> materialIds = new HashSet<>(10);
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");
			String sourceField = field.getString("sourcefield");
			String selectvalue = field.getString("selectvalue");
			switch (selectvalue) {
				// 源字段
			case "0":
				if (costField != null && costField.contains(".")) {
					String entryField = costField.split("\\.")[1];
					if ("material".equals(entryField)) {
						materialIds.add(bizBill.getLong(sourceField));
					}
				}
				break;
			case "2":
				if (costField != null && costField.contains(".")) {
					String entryField = costField.split("\\.")[1];
					if ("material".equals(entryField)) {
						materialIds.add(field.getLong("sourcedata_id"));
					}
				}
				break;
			default:
				break;
			}
		}
		// The ids and the calculation org are passed to CostObjectHelper.getAssistMap, which
		// returns one Boolean per material.
		Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, this.context.getParam().getCalOrgId());
		return materialMap;
	}

	// 设置版本、辅助属性的值
	private void setVersionAuxpty(DynamicObject row, Object materialId, Object auxptyId,
			Map<Object, Map<String, Boolean>> matPropMap, Map<Long, Boolean> materalMap) {
		if (materialId == null) {
			return;
		}
		// 计算属性
		Map<String, Boolean> matProp = null;
		// The map is a per-context cache. On a miss, bd_material is queried for its two flags and
		// the result is cached. A material that is not found is never cached, so it is queried
		// again on each call.
		if (matPropMap.containsKey(materialId)) {
			matProp = matPropMap.get(materialId);
		} else {
			QFilter idQf = new QFilter("id", "=", materialId);
			DynamicObject matObj = QueryServiceHelper.queryOne("bd_material", "isenablematerialversion,isuseauxpty",
					new QFilter[] { idQf });
			if (matObj != null) {
				Map<String, Boolean> propMap = new HashMap<>(2);
				propMap.put("isenablematerialversion", matObj.getBoolean("isenablematerialversion"));
				propMap.put("isuseauxpty", matObj.getBoolean("isuseauxpty"));
				matPropMap.put(materialId, propMap);
				matProp = propMap;
			}
		}

		// If the material does not enable versions, matversion is set to 0. If it does not use
		// auxiliary properties, auxpty is set to 0. Otherwise the effective cost auxpty is worked
		// out from the material, the loaded auxiliary property (id 0 when null), materalMap and
		// the configured calmethod.
		if (matProp != null) {
			Long effectCostAuxpty = 0L;
			// 判断物料是否启用版本
            if (!matProp.get("isenablematerialversion")) {
                row.set("matversion", 0L);
            }

            // 判断物料是否启用辅助属性
            if (!matProp.get("isuseauxpty")) {
                row.set("auxpty", 0L);
            } else {
                // 物料对象
                DynamicObject matObj = CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                // 辅助属性对象
                Long auxId = auxptyId == null ? 0L : Long.parseLong(auxptyId.toString());
                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");

                effectCostAuxpty = CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty, materalMap,
                        collConfig.getString("calmethod"));

                row.set("auxpty", effectCostAuxpty);
            }
        }
        else {
            // When the material's properties cannot be found, both version and auxpty are cleared
            // to 0.
            row.set("matversion", 0L);
            row.set("auxpty", 0L);
        }
    }
}
