/*
 * Finds which cost types have pending change records and which materials each one covers, runs the
 * standard cost calculation for one cost type, and writes a status onto change records.
 * getCostTypeCalcChangeMap builds one CalcChangedInfo per cost type from cad_calchangerecord rows.
 * doCalc turns one of those into a StandCostCalcParam, and an empty material list there means a
 * calculation over all materials. updateStatus takes record ids such as the ones gathered in
 * CalcChangedInfo.getChangeRecordId.
 */
package kd.macc.cad.business.calc;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class AutoStandCostCalcHandler {

	/**
	 * 查询预处理后的记录中，每个成本类型对应哪些物料(范围控制生效)
	 * 
	 * @param filter
	 * @return Map<costTypeId,CalcChangedInfo> : 如果costTypeId对应的物料列表为空，表示该成本类型要对全部物料做算法计算
	 */
	public static Map<Long, CalcChangedInfo> getCostTypeCalcChangeMap(QFilter filter) {
		Map<Long, CalcChangedInfo> result = new HashMap<>(16);
		Set<Long> allMatCostTypeIds = new HashSet<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("AutoStandCostCalcTask", "cad_calchangerecord",
				"id,costtype,material,keycol,costtype.currency.priceprecision,costtype.name", new QFilter[] { filter },
				null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long costTypeId = row.getLong("costtype");
				// One entry per cost type; the name and price precision are overwritten by every
				// row, so the last row read for that cost type decides them.
				CalcChangedInfo info = result.computeIfAbsent(costTypeId, s -> new CalcChangedInfo());
				info.getChangeRecordId().add(row.getLong("id"));
				info.setCostTypeId(costTypeId);
				info.setCostTypeName(row.getString("costtype.name"));
				info.setPricePrecision(row.getInteger("costtype.currency.priceprecision"));

				Long matId = row.getLong("material");
				// A null or zero material marks the whole cost type as all-materials. For example,
				// rows (T1, M5) and (T1, 0) leave T1 with an empty material list after the loop
				// below.
				if (matId == null || matId.longValue() == 0L) {
					allMatCostTypeIds.add(costTypeId);
				} else if (info.getMatIds().contains(matId) == false) {
					info.getMatIds().add(matId);
				}

				String keyCol = row.getString("keycol");
				if (info.getKeyCols().contains(keyCol) == false) {
					info.getKeyCols().add(keyCol);
				}
			}
		}
		// Clearing runs after the loop, so materials read either before or after the
		// blank-material row are dropped.
		for (Long allMatCostTypeId : allMatCostTypeIds) {
			result.get(allMatCostTypeId).getMatIds().clear();
		}
		return result;
	}

	/**
	 * 按成本类型执行标准成本计算，物料列表为空时计算全部物料
	 * 
	 */
	public static void doCalc(CalcChangedInfo info) {
		StandCostCalcParam param = new StandCostCalcParam();
		Date calcDate = new Date();
		param.setCalcDate(calcDate);
		// A new global id is made on every call, so each calculation is its own task.
		param.setTaskId(DBServiceHelper.genGlobalLongId());
		param.setCostTypeId(String.valueOf(info.getCostTypeId()));
		param.setPriceprecision(info.getPricePrecision());
		List<Long> matIds = info.getMatIds();
		// An empty list gives scope 0 with no materials or key columns; otherwise scope 1 limits
		// the run to the listed materials and key columns.
		if (CadEmptyUtils.isEmpty(matIds)) {
			param.setScopetype(0);
		} else {
			param.setMatids(matIds);
			param.setKeycols(info.getKeyCols());
			param.setScopetype(1);
		}

		StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
		standCostCalculateService.calculate(param);
	}

	/**
	 * 更新状态
	 */
	public static void updateStatus(Set<Long> ids, String status) {
		// A null or empty set returns without touching the database; the ids are joined into the
		// IN list and the status is bound as a parameter.
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		DB.execute(new DBRoute("cal"),
				"update t_cad_calchangerecord set fstatus = ? where fid in (" + StringUtils.join(ids, ',') + ")",
				new Object[] { status });
	}

}
