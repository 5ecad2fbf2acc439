/*
 * Copies a cost update's results and price data from the source cost type into the target cost
 * type, and supports the checks and set-up around that confirmation. Rows that are current (expiry
 * equal to the default expiry date) in the target are first expired by setting their expiry to the
 * confirmation time, then fresh copies are inserted or saved with new ids, numbers and effective
 * dates. Keys of the rows just expired are gathered in a shared set, and the copy step uses that
 * set to decide each new row's effective date; a duplicate pass may then restore old rows and
 * delete unchanged copies. Other methods run the pre-confirm check actions and report progress
 * through the page cache, build the confirmation bill, pick the update way and collect the price,
 * resource and excluded dimension ids that drive the copy.
 */
package kd.macc.cad.business.update;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.CostUpdateWipCalServiceHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.EntityUtil;

import net.sf.json.JSONObject;

/**
 * 成本更新确认单操作辅助类
 */
public class CostUpdateEstablishedHelper {

    /** 日志对象 */
    private final static Log logger = LogFactory.getLog(CostUpdateEstablishedHelper.class);

    /** 维度字段数组 */
    private static String[] keyCols = {"mversion", "assist", "project", "tracknumber", "configuredcode", "lot"};

    /**
     * 生效结果表复制
     *
     * @param updateBill 成本更新单
     * @param keyColIds 维度信息
     * @param effectTime 确认生效时间
     * @param matCostInfos 物料成本信息
     * @param outKeyColIds 不更新的维度，返回时追加未处理的维度
     * @return 是否处理完成
     */
    public static boolean copyCalcResult(DynamicObject updateBill, Set<Long> keyColIds, Date effectTime,
        Map<String, Long> matCostInfos, Set<Long> outKeyColIds) {
        // Works in fixed phases: expire current target heads, expire track heads when tracking,
        // insert new heads, link material cost ids, insert grouped entries, write track effective
        // dates back, then report skipped dimensions in outKeyColIds. Every normal exit returns
        // true; a malformed material cost key instead throws KDBizException.
        logger.info("copyCalcResult_begin");
        // 更新方式
        Tuple<Boolean, Boolean> updateWay = getUpdateWay(updateBill.getLong("id"));
        // 当前时间
        long startTime = System.currentTimeMillis();
        // The target cost type receives every inserted head and entry row and owns the rows
        // expired below.
        Long tarCostTypeId = updateBill.getLong("targetcosttype.id");
        // 处理更新前生效结果表维度失效
        QFilter filter = new QFilter("costtype", "=", tarCostTypeId);
        filter.and("keycolid", "in", keyColIds);
        filter.and("expdate", "=", DateUtils.getDeFaultExpDate());
        // 更新维度中不存在的也要处理
        Boolean isAllUpdate = updateBill.getBoolean("isallupdate");
        // For a full update, target heads whose dimension is absent from the source simulation
        // table are expired as well, before the per-dimension expiry below.
        if (Boolean.TRUE.equals(isAllUpdate)) {
            dealNotExistsDataByAll("cad_calceffectiveresult", updateBill, effectTime);
        }
        // Ids are expired 1000 at a time because each batch becomes one raw IN list; for example
        // 2,500 ids give three updates of 1000, 1000 and 500.
        List<Object> ids =
            QueryServiceHelper.queryPrimaryKeys("cad_calceffectiveresult", new QFilter[] {filter}, null, -1);
        // 分批处理
        Lists.partition(ids, 1000).forEach(list -> dealExistsDataByPart("cad_calceffectiveresult", list, effectTime,
            null, null));

        // 更新生效结果表之前，失效分录表上的跟踪结果表的数据
        if (Boolean.TRUE.equals(updateWay.item1)) {
            // In track-number mode the source track result heads that are main data, non-leaf and
            // have a level-0 entry are expired before new heads are written for the same
            // dimensions.
            filter = new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"));
            filter.and("keycolid", "in", keyColIds);
            filter.and("expdate", "=", DateUtils.getDeFaultExpDate());
            // 非被引用物料、顶层
            filter.and("ismaindata", "=", 1);
            filter.and("isleaf", "=", "0");
            filter.and("entryentity.entrylevel", "=", 0);
            ids = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult", new QFilter[] {filter}, null, -1);
            // 分批处理
            Lists.partition(ids, 1000).forEach(list -> dealExistsDataByPart("cad_trackstdcalcresult", list, effectTime,
                null, null));
        }
        // Per dimension, the latest material cost effective date already held by the target cost
        // type; it becomes the effective date of the new heads, with the default effective date
        // when a dimension has none.
        Map<Long, Date> existMaxEffectDate = NewStdCalculateHelper.getMatCostMaxEffectDate(tarCostTypeId, keyColIds);

        logger.info("copyCalcResult_更新生效结果表的失效时间，耗时(ms)：" + (System.currentTimeMillis() - startTime));
        // 模拟表复制
        startTime = System.currentTimeMillis();
        DBRoute route = DBRoute.of("cal");
        // 跟踪号更新生效日期Map
        Map<Long, Date> trackEffectDates = new HashMap<>(16);
        // Builds a comma-separated id list for the SQL below; a dimension is skipped only when the
        // configured-code flag is false and outKeyColIds already holds it.
        StringBuilder sb = new StringBuilder();
        // 不更新的维度
        for (Long r : keyColIds) {
            if (Boolean.FALSE.equals(updateWay.item2) && !CadEmptyUtils.isEmpty(outKeyColIds)
                && outKeyColIds.contains(r)) {
                continue;
            }
            sb.append(",").append(r);
        }
        // Nothing left to copy: outKeyColIds is reset to exactly keyColIds so the caller sees
        // every dimension as not updated. Example: keyColIds {1,2} with both already excluded
        // leaves outKeyColIds as {1,2}.
        if (sb.length() == 0) {
            outKeyColIds.clear();
            outKeyColIds.addAll(keyColIds);
            return true;
        }
        // Drops the leading comma, so ",5,7" becomes "5,7".
        String inKeyColIds = sb.substring(1);
        // One generated offset is added to every source fid. Head and entry inserts both use
        // source fid plus this offset, so entries attach to the matching new head; source fid 100
        // yields head and entries keyed 100 plus the offset.
        long fid = ID.genLongId();
        String algoKey = "t_cad_calceffectiveresult_algo";
        DataSet data = null;
        String sql = "";
        sb.setLength(0);
        // 无跟踪号
        if (Boolean.FALSE.equals(updateWay.item1)) {
            // Simulation branch: main, non-leaf rows of the source cost type for the chosen
            // calculation record, using record 0 when the bill has none.
            sb
                .append(
                    "select fid,flevel,fmaterielid,fauxproperty,fmatvers,flot,fconfiguredcodeid,ftracknumberid,fprojectid,fkeycol,fkeycolid,fcalcdimensionid,fbomid,fprocessrouteid,ftreepath,fisleaf,frootnode,fismaindata,fispubmat")
                .append(" from t_cad_calcsimulars").append(" where fcosttypeid=")
                .append(updateBill.getLong("srccosttype.id")).append(" and fcalcrecordid =")
                .append(CadEmptyUtils.isEmpty(updateBill.getLong("calcrecord.id")) ? 0
                    : updateBill.getLong("calcrecord.id"))
                .append(" and fismaindata=1 and fisleaf = '0' and fkeycolid in (").append(inKeyColIds).append(")");
            sql = sb.toString();
            logger.info(String.format("模拟表sql:%s", sql));
            // 维度单据模拟表
            data = DB.queryDataSet(algoKey, route, sql);
        } else {
            // Track branch: joins track heads to their level-0 entries and maps entry columns onto
            // the simulation column names, with flevel and fcalcdimensionid fixed at 0. Only heads
            // with a null effective date are read; the write-back at the end stamps that date on
            // them.
            sb
                .append(
                    "select y.fid fid,0 flevel,y.fentrymaterialid fmaterielid,y.fentryauxproperty fauxproperty,fentrymatvers fmatvers,fentrylot flot,fentryconfiguredcodeid fconfiguredcodeid,fentrytracknumberid ftracknumberid,fentryprojectid fprojectid,fentrykeycol fkeycol,fentrykeycolid fkeycolid,0 fcalcdimensionid,fentrybomid fbomid,fentryprocessrouteid fprocessrouteid,")
                .append(
                    "fentrytreepath ftreepath,fentryisleaf fisleaf,fentryrootnode frootnode,fentryismaindata fismaindata,t.fispubmat fispubmat")
                .append(" from t_cad_trackcalcresut t join t_cad_trackcalcentry y on t.fid = y.fid")
                .append(" where t.fcosttypeid =").append(updateBill.getLong("srccosttype.id"))
                .append(" and t.feffectdate is null").append(" and t.fkeycolid in (").append(inKeyColIds).append(")")
                .append(" and y.fentryismaindata = 1 and y.fentryisleaf = '0' and y.fentrylevel = 0");
            sql = sb.toString();
            logger.info(String.format("跟踪表sql:%s", sql));
            // The sharding hint routes the query by the source cost type and is scoped to this
            // query by try-with-resources.
            try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
                new HintCondition("fcosttypeid", "=", updateBill.getLong("srccosttype.id")))) {
                data = DB.queryDataSet(algoKey, route, sql);
            }
        }

        // Dimensions that produced at least one head; the difference with keyColIds is reported
        // back through outKeyColIds at the end.
        Set<Long> proKeyColIds = new HashSet<>(16);

        // 生效结果表-头
        String insertSql =
            "insert into t_cad_calceffectiveresult(fid,flevel,fmaterialid,fauxproperty,fmatvers,flot,fconfiguredcodeid,ftracknumberid,fprojectid,fkeycol,fkeycolid,fcalcdimensionid,fbomid,fprocessrouteid,ftreepath,fisleaf,frootnode,fismaindata,fispubmat,fcosttypeid,fexpdate,feffectdate) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        // One parameter list is reused across batches; savePartDatas empties it after each flush.
        List<Object[]> params = new ArrayList<>(16);
        for (Row row : data) {
            Long keyColId = row.getLong("fkeycolid");
            proKeyColIds.add(keyColId);
            // The same effective date is kept in trackEffectDates, so the track write-back later
            // stamps each dimension with the date its new head received.
            Date effectDate = existMaxEffectDate.get(keyColId) == null ? DateUtils.getDefaultEffectDate()
                : existMaxEffectDate.get(keyColId);
            trackEffectDates.put(keyColId, effectDate);
            // Values must follow the column order of insertSql exactly, since the statement uses
            // positional placeholders.
            Object[] param = {new SqlParameter(":fid", Types.BIGINT, row.getLong("fid") + fid),
                new SqlParameter(":flevel", Types.BIGINT, row.getLong("flevel")),
                new SqlParameter(":fmaterialid", Types.BIGINT, row.getLong("fmaterielid")),
                new SqlParameter(":fauxproperty", Types.BIGINT, row.getLong("fauxproperty")),
                new SqlParameter(":fmatvers", Types.BIGINT, row.getLong("fmatvers")),
                new SqlParameter(":flot", Types.NVARCHAR, row.getString("flot")),
                new SqlParameter(":fconfiguredcodeid", Types.BIGINT, row.getLong("fconfiguredcodeid")),
                new SqlParameter(":ftracknumberid", Types.BIGINT, row.getLong("ftracknumberid")),
                new SqlParameter(":fprojectid", Types.BIGINT, row.getLong("fprojectid")),
                new SqlParameter(":fkeycol", Types.NVARCHAR, row.getString("fkeycol")),
                new SqlParameter(":fkeycolid", Types.BIGINT, keyColId),
                new SqlParameter(":fcalcdimensionid", Types.BIGINT, row.getLong("fcalcdimensionid")),
                new SqlParameter(":fbomid", Types.BIGINT, row.getLong("fbomid")),
                new SqlParameter(":fprocessrouteid", Types.BIGINT, row.getLong("fprocessrouteid")),
                new SqlParameter(":ftreepath", Types.NVARCHAR, row.getString("ftreepath")),
                new SqlParameter(":fisleaf", Types.NVARCHAR, row.getString("fisleaf")),
                new SqlParameter(":frootnode", Types.NVARCHAR, row.getString("frootnode")),
                new SqlParameter(":fismaindata", Types.BIGINT, row.getLong("fismaindata")),
                new SqlParameter(":fispubmat", Types.BIGINT, row.getLong("fispubmat")),
                new SqlParameter(":fcosttypeid", Types.BIGINT, tarCostTypeId),
                new SqlParameter(":fexpdate", Types.DATE, DateUtils.getDeFaultExpDate()),
                // 生效日期通过物料成本信息带出
                new SqlParameter(":feffectdate", Types.DATE, effectDate)};
            params.add(param);
            // Flushes and clears the list once it holds more than 5000 rows. Example: 12,000 rows
            // flush at 5,001 and again after another 5,001, and the remaining 1,998 are written
            // below.
            savePartDatas(route, insertSql, params);
        }
        // Writes the rows left over after the last threshold flush.
        if (!params.isEmpty()) {
            DB.executeBatch(route, insertSql, params);
        }
        logger.info("生效结果表头t_cad_calceffectiveresult数据处理，耗时(ms)：" + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        // Material cost map keys have the form costTypeId@keycol and values are material cost ids.
        logger.info("matCostInfo={}", matCostInfos);
        // costtype+keycol:matcostid
        if (matCostInfos.size() > 0) {
            // costtype:Set<keycol>
            Map<Long, Set<String>> costTypeKcMap = new HashMap<>(16);
            for (Entry<String, Long> matCost : matCostInfos.entrySet()) {
                // A key that does not split into exactly two parts aborts the rest of the update
                // with a business exception.
                String[] split = matCost.getKey().split("@");
                if (split.length != 2) {
                    logger.info("split ={},物料成本信息ID={},KEY ={}", split, matCost.getValue(), matCost.getKey());
                    throw new KDBizException(
                        String.format(
                            ResManager.loadKDString("物料成本信息返回的成本类型、keycol有误，中止更新。matCost=%s。",
                                "CostUpdateEstablishedHelper_0", "macc-cad-business", new Object[0]),
                            matCost.getKey()));
                }
                // Groups keycols by cost type so each cost type is loaded and saved on its own.
                costTypeKcMap.computeIfAbsent(Long.parseLong(split[0]), p -> new HashSet<>()).add(split[1]);
            }

            for (Entry<Long, Set<String>> entry : costTypeKcMap.entrySet()) {
                Long costType = entry.getKey();
                Set<String> keycols = entry.getValue();
                if (CadEmptyUtils.isEmpty(keycols)) {
                    continue;
                }
                // Each call loads and saves at most 5000 heads matched by keycol.
                for (List<String> keycolList : Lists.partition(new ArrayList<>(keycols), 5000)) {
                    updateMatCostInfo(costType, keycolList, matCostInfos);
                }
            }
            costTypeKcMap.clear();
        }
        logger.info("生效结果表关联物料成本信息(matcostid)，耗时(ms)：" + (System.currentTimeMillis() - startTime));
        // 模拟表分录
        int priceprecision = updateBill.getInt("targetcosttype.currency.priceprecision");
        sb.setLength(0);
        if (Boolean.FALSE.equals(updateWay.item1)) {
            // Identical entry lines of one head are grouped; quantities are summed and prices are
            // rounded before summing, so the stored total matches the rounded line values.
            sb.append(
                "select se.fid as fid,fcalcbasis,fresourceid,felementid,fsubelementid,SUM(fqty) fqty,SUM(ROUND(fstdprice,")
                .append(priceprecision)
                .append(
                    ")) fstdprice,fsubmaterialid,fsubmatvers,fsubauxproperty,fsublot,fsubconfiguredcodeid,fsubtracknumberid,fsubprojectid,fsubcalcdimensionid,fsubkeycol,fsubkeycolid,fdatatype")
                .append(" from t_cad_calcsimulars s ").append(" inner join t_cad_calcsimularsentry se on se.fid=s.fid ")
                .append(" where s.fcosttypeid=").append(updateBill.getLong("srccosttype.id"))
                .append(" and s.fismaindata=1 and s.fisleaf = '0' and s.fkeycolid in (").append(inKeyColIds)
                .append(") ")
                .append(
                    " group by se.fid,fcalcbasis,fresourceid,felementid,fsubelementid,fsubmaterialid,fsubmatvers,fsubauxproperty,fsublot,fsubconfiguredcodeid,fsubtracknumberid,fsubprojectid,fsubcalcdimensionid,fsubkeycol,fsubkeycolid,fdatatype");
            logger.info(String.format("模拟表--生效结果表分录查询数据sql:%s", sb.toString()));
            // 维度单据模拟表
            try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_calcsimulars",
                new HintCondition("fcosttypeid", "=", updateBill.getLong("srccosttype.id")))) {
                // The sharding hint on the source cost type applies only to this query.
                data = DB.queryDataSet(algoKey, route, sb.toString());
            }
        } else {
            // Track branch of the entry query: reads sub entries under the level-0 track entries
            // with the same head filters, fixing the sub calculation dimension at 0.
            sb.append("select y.fid,fcalcbasis,fresourceid,felementid,fsubelementid,SUM(fqty) fqty,SUM(ROUND(fstdprice,")
                .append(priceprecision)
                .append(
                    ")) fstdprice,fsubmaterialid,fsubmatvers,fsubauxproperty,fsublot,fsubconfiguredcodeid,fsubtracknumberid,fsubprojectid,0 fsubcalcdimensionid,fsubkeycol,fsubkeycolid,fdatatype")
                .append(" from t_cad_trackcalcresut t ")
                .append(" inner join t_cad_trackcalcentry y on y.fid = t.fid ")
                .append(" inner join t_cad_trackcalcsubentry ry on ry.fentryid = y.fentryid ")
                .append(" where t.fcosttypeid=").append(updateBill.getLong("srccosttype.id"))
                .append(" and t.feffectdate is null").append(" and y.fentrykeycolid in (").append(inKeyColIds)
                .append(")").append(" and y.fentryismaindata = 1 and y.fentryisleaf = '0' and y.fentrylevel = 0")
                .append(
                    " group by y.fid,fcalcbasis,fresourceid,felementid,fsubelementid,fsubmaterialid,fsubmatvers,fsubauxproperty,fsublot,fsubconfiguredcodeid,fsubtracknumberid,fsubprojectid,fsubcalcdimensionid,fsubkeycol,fsubkeycolid,fdatatype");
            logger.info(String.format("跟踪表--生效结果表分录查询数据sql:%s", sb.toString()));
            try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
                new HintCondition("fcosttypeid", "=", updateBill.getLong("srccosttype.id")))) {
                data = DB.queryDataSet(algoKey, route, sb.toString());
            }
        }
        // Head rows were already flushed, so the list is cleared and reused for entry rows.
        params.clear();
        // 生效结果表-分录
        insertSql =
            "insert into t_cad_calceffectrsentry(fid,fentryid,fcalcbasis,fresourceid,felementid,fsubelementid,fqty,fprice,fstdprice,fsubmaterialid,fsubmatvers,fsubauxproperty,fsublot,fsubconfiguredcodeid,fsubtracknumberid,fsubprojectid,fsubcalcdimensionid,fsubkeycol,fsubkeycolid,fdatatype) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        // Entry rows from either branch are inserted under the new head ids derived with the same
        // offset.
        for (final Row row : data) {
            final BigDecimal qty = row.getBigDecimal("fqty");
            final BigDecimal stdPrice = row.getBigDecimal("fstdprice");
            BigDecimal price = BigDecimal.ZERO;
            // Unit price is summed standard price over summed quantity, rounded half up; a zero
            // quantity leaves it at 0. Example: 10.00 over 3 at precision 2 gives 3.33.
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                price = stdPrice.divide(qty, priceprecision, java.math.BigDecimal.ROUND_HALF_UP);
            }
            // Values above 100,000,000 in absolute terms are only logged; the row is still
            // inserted.
            if (stdPrice != null && stdPrice.abs().compareTo(new BigDecimal("100000000")) > 0) {
                logger.info("生效结果表分录 t_cad_calceffectrsentry 数据超大异常 fstdprice {},fprice {}", stdPrice, price);
            }
            // Each entry gets its own id from the entry table's sequence, while its fid reuses
            // source fid plus offset to hit the new head.
            final Object[] param = {new SqlParameter(":fid", Types.BIGINT, row.getLong("fid") + fid),
                new SqlParameter(":fentryid", Types.BIGINT, genDbLongId("t_cad_calceffectrsentry")),
                new SqlParameter(":fcalcbasis", Types.NVARCHAR, row.getString("fcalcbasis")),
                new SqlParameter(":fresourceid", Types.BIGINT, row.getLong("fresourceid")),
                new SqlParameter(":felementid", Types.BIGINT, row.getLong("felementid")),
                new SqlParameter(":fsubelementid", Types.BIGINT, row.getLong("fsubelementid")),
                new SqlParameter(":fqty", Types.DECIMAL, qty), new SqlParameter(":fprice", Types.DECIMAL, price),
                new SqlParameter(":fstdprice", Types.DECIMAL, stdPrice),
                new SqlParameter(":fsubmaterialid", Types.BIGINT, row.getLong("fsubmaterialid")),
                new SqlParameter(":fsubmatvers", Types.BIGINT, row.getLong("fsubmatvers")),
                new SqlParameter(":fsubauxproperty", Types.BIGINT, row.getLong("fsubauxproperty")),
                new SqlParameter(":fsublot", Types.NVARCHAR, row.getString("fsublot")),
                new SqlParameter(":fsubconfiguredcodeid", Types.BIGINT, row.getLong("fsubconfiguredcodeid")),
                new SqlParameter(":fsubtracknumberid", Types.BIGINT, row.getLong("fsubtracknumberid")),
                new SqlParameter(":fsubprojectid", Types.BIGINT, row.getLong("fsubprojectid")),
                new SqlParameter(":fsubcalcdimensionid", Types.BIGINT, row.getLong("fsubcalcdimensionid")),
                new SqlParameter(":fsubkeycol", Types.NVARCHAR, row.getString("fsubkeycol")),
                new SqlParameter(":fsubkeycolid", Types.BIGINT, row.getLong("fsubkeycolid")),
                new SqlParameter(":fdatatype", Types.NVARCHAR, row.getString("fdatatype"))};
            params.add(param);
            // Same over-5000 flush as for heads, but under a sharding hint on the target cost
            // type.
            savePartEntryDatas(route, insertSql, params, tarCostTypeId);
        }
        if (!params.isEmpty()) {
            // The final partial batch needs the same target cost type hint as the threshold
            // flushes.
            try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_calceffectiveresult",
                new HintCondition("fcosttypeid", "=", tarCostTypeId))) {
                DB.executeBatch(route, insertSql, params);
            }
        }
        logger.info("生效结果表分录t_cad_calceffectrsentry数据处理，耗时(ms)：" + (System.currentTimeMillis() - startTime));
        // 跟踪号更新：反写跟踪结果表的生效日期、失效日期
        if (Boolean.TRUE.equals(updateWay.item1) && !CadEmptyUtils.isEmpty(trackEffectDates)) {
            // Track mode only: stamps the source track heads read above with the effective date
            // used for their new heads and the default expiry date, so the null-effective-date
            // condition no longer selects them.
            startTime = System.currentTimeMillis();
            // 更新跟踪结果表生效日期--跟踪号
            String updateSql = "update t_cad_trackcalcresut " + "set feffectdate = ?, fexpdate = ? "
                + "where fcosttypeid = " + updateBill.getLong("srccosttype.id")
                + " and fkeycolid = ? and fismaindata = 1 and fisleaf = '0' and feffectdate is null;";
            // One update row per dimension, as trackEffectDates holds one date per keycolid.
            params.clear();
            for (Entry<Long, Date> trackEffectDate : trackEffectDates.entrySet()) {
                final Object[] param = {
                    new SqlParameter(":feffectdate", java.sql.Types.DATE, trackEffectDate.getValue()),
                    new SqlParameter(":fexpdate", java.sql.Types.DATE, DateUtils.getDeFaultExpDate()),
                    new SqlParameter(":fkeycolid", java.sql.Types.BIGINT, trackEffectDate.getKey())};
                params.add(param);
                // Flushes once more than 5000 updates are queued; the remainder runs below.
                saveTrackPartDatas(route, updateSql, params);
            }
            if (!params.isEmpty()) {
                DB.executeBatch(route, updateSql, params);
            }
            logger.info("反写跟踪结果表的生效、失效时间，耗时(ms)：" + (System.currentTimeMillis() - startTime));
        }

        // 未处理的维度追加到不更新的维度中
        Set<Long> allKeyColIds = new HashSet<>(keyColIds.size());
        // Dimensions requested but with no head inserted are appended to outKeyColIds. Example:
        // keyColIds {1,2,3} with heads for 1 and 3 adds 2.
        allKeyColIds.addAll(keyColIds);
        allKeyColIds.removeAll(proKeyColIds);
        if (!CadEmptyUtils.isEmpty(allKeyColIds)) {
            outKeyColIds.addAll(allKeyColIds);
        }
        return true;
    }

    /**
     * 物料成本信息更新关联字段
     *
     * @param costType
     * @param keycols
     * @param matCostInfos
     */
    private static void updateMatCostInfo(Long costType, List<String> keycols, Map<String, Long> matCostInfos) {
        // Only the matcostid field of current, main-data, non-leaf heads is rewritten for one cost
        // type and one batch of keycols.
        long startTimeTmp = System.currentTimeMillis();
        // 生效结果表-头
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("keycol", "in", keycols));
        filter.and(new QFilter("isleaf", "=", false));
        filter.and(new QFilter("ismaindata", "=", 1));
        filter.and(new QFilter("expdate", "=", DateUtils.getDeFaultExpDate()));
        // Loads just the three fields needed, so the save below writes back only the link field.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_calceffectiveresult",
            "costtype,keycol,matcostid", new QFilter[] {filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long costTypeId = dynamicObject.getLong("costtype.id");
            String keycol = dynamicObject.getString("keycol");
            // The lookup key is rebuilt in the same costTypeId@keycol form used by the incoming
            // map.
            String key = costTypeId + "@" + keycol;
            // Heads with no entry in the map are set to 0, so a link from an earlier run does not
            // stay behind.
            dynamicObject.set("matcostid", matCostInfos.getOrDefault(key, 0L));
        }
        SaveServiceHelper.save(dynamicObjects);
        logger.info("生效结果表头t_cad_calceffectiveresult数据处理分批-关联物料成本信息，耗时(ms)：" + (System.currentTimeMillis() - startTimeTmp));
    }

    /**
     * 根据表名获取新的id
     *
     * @param tableName
     * @return
     */
    private static long genDbLongId(String tableName) {
        // Takes the next id from the sequence of the named table, one call per inserted entry row.
        return DB.genLongId(tableName);
    }

    /**
     * 处理更新维度中不存在的数据-全部失效
     *
     * @param entityName
     * @param updateBill
     * @param effectTime
     */
    public static void dealNotExistsDataByAll(String entityName, DynamicObject updateBill, Date effectTime) {
        // 物料工艺路线不处理
        if ("cad_routersetting".equalsIgnoreCase(entityName)) {
            return;
        }
        // Both cost types are needed: rows are expired in the target and compared against the
        // source.
        Long tarCostTypeId = updateBill.getLong("targetcosttype.id");
        Long srcCostTypeId = updateBill.getLong("srccosttype.id");

        // Effective results are matched by keycolid against every row of the source simulation
        // table, with no calculation record filter, and the method returns after this branch.
        if ("cad_calceffectiveresult".equals(entityName)) {
            // 处理更新后生效结果表维度失效
            String sql = "SELECT FKEYCOLID FROM T_CAD_CALCSIMULARS WHERE FCOSTTYPEID = " + srcCostTypeId;
            // Collects every source keycolid; ids are joined straight into the SQL text below.
            DataSet calcDatas =
                DB.queryDataSet("dealExistsDataByAll_cad_calceffectiveresult", new DBRoute("cal"), sql);
            List<String> colIds = new ArrayList<>(16);
            for (Row calcData : calcDatas) {
                colIds.add(calcData.getString("fkeycolid"));
            }
            final String updateSql =
                "UPDATE T_CAD_CALCEFFECTIVERESULT SET FEXPDATE = ? WHERE FCOSTTYPEID = ? AND FEXPDATE = ? ";
            // With no source dimensions the NOT IN clause is left out, so every current target row
            // of the target cost type is expired.
            if (CadEmptyUtils.isEmpty(colIds)) {
                sql = updateSql;
            } else {
                sql = updateSql + " AND FKEYCOLID NOT IN (" + String.join(",", colIds) + ")";
            }
            // Parameter order follows the placeholders: new expiry date, target cost type, then
            // the default expiry date that marks current rows.
            final Object[] params = {new SqlParameter(":FEXPDATE", java.sql.Types.DATE, effectTime),
                new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, tarCostTypeId),
                // 失效时间
                new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate())};
            logger.info(sql);
            DB.execute(new DBRoute("cal"), sql, params);
            return;
        }

        // Maps each entity to its target table and to the table holding the source cost type's
        // data; several entities read both sides from one table under different cost types.
        String tarTableName = null, srcTableName = null;
        switch (entityName) {
            // 物料成本信息
            case "cad_matcostinfo":
                tarTableName = "T_BD_MATCOSTINFO";
                srcTableName = "T_BD_MATCOSTINFO";
                break;
            // 生效结果表
            case "cad_calceffectiveresult":
                tarTableName = "T_CAD_CALCEFFECTIVERESULT";
                srcTableName = "T_CAD_CALCSIMULARS";
                break;
            // 跟踪号核算结果表
            case "cad_trackstdcalcresult":
                tarTableName = "T_CAD_TRACKCALCRESUT";
                srcTableName = "T_CAD_TRACKCALCRESUT";
                break;
            // 物料用料清单
            case "cad_bomsetting":
                tarTableName = "T_CAD_BOMSETTING";
                srcTableName = "T_CAD_BOMSETTING";
                break;
            // 物料工艺路线
            case "cad_routersetting":
                tarTableName = "T_CAD_ROUTERSETTING";
                break;
            // 物料标准价目表
            case "cad_calcpurprices":
                tarTableName = "T_CAD_PURPRICES";
                srcTableName = "T_CAD_CALCPURPRICES";
                break;
            // 自制资源费用更新
            case "cad_resourcerate":
                tarTableName = "T_CAD_RESOURCERATE";
                srcTableName = "T_CAD_RESOURCERATE";
                break;
            // 外协资源费用更新
            case "cad_resourceout":
                tarTableName = "T_CAD_RESOURCEOUT";
                srcTableName = "T_CAD_RESOURCEOUT";
                break;
            // 委外价格目录
            case "cad_outsourceprice":
                tarTableName = "T_CAD_OUTSOURCEPRICE";
                srcTableName = "T_CAD_OUTSOURCEPRICE";
                break;
            default:
                break;
        }
        // An entity without a table mapping leaves the data unchanged.
        if (StringUtils.isEmpty(tarTableName)) {
            return;
        }
        String strSql = "";
        Object[] params = null;
        switch (entityName) {
            // Resource rates and outsourced resources are matched by resource id, against current
            // source rows only.
            case "cad_resourcerate":
            case "cad_resourceout":
                // The source subquery is wrapped in derived table A; where source and target are
                // the same table, some databases reject an UPDATE whose subquery reads the table
                // being updated directly.
                strSql =
                    "UPDATE " + tarTableName + " SET FEXPDATE = ? WHERE FCOSTTYPEID = ? AND FEXPDATE = ? "
                        + "AND FRESOURCEID NOT IN (SELECT A.FRESOURCEID FROM (SELECT FRESOURCEID FROM " + srcTableName
                        + " WHERE FCOSTTYPEID = ? AND FEXPDATE = ?)A )";

                params = new Object[] {new SqlParameter(":FEXPDATE", java.sql.Types.DATE, effectTime),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, tarCostTypeId),
                    new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate()),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, srcCostTypeId),
                    new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate())};
                break;
            // Standard price lists are matched by keycolid against the source calculation price
            // table, with no expiry filter on the source side.
            case "cad_calcpurprices":
                strSql = "UPDATE " + tarTableName + " SET FEXPDATE = ? WHERE FCOSTTYPEID = ? AND FEXPDATE = ? "
                    + "AND FKEYCOLID NOT IN (SELECT A.FKEYCOLID FROM (SELECT FKEYCOLID FROM " + srcTableName
                    + " WHERE FCOSTTYPEID = ?)A )";

                params = new Object[] {new SqlParameter(":FEXPDATE", java.sql.Types.DATE, effectTime),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, tarCostTypeId),
                    new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate()),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, srcCostTypeId)};
                break;
            // Outsource prices are matched by keycolid, against current source rows only.
            case "cad_outsourceprice":
                strSql =
                    "UPDATE " + tarTableName + " SET FEXPDATE = ? WHERE FCOSTTYPEID = ? AND FEXPDATE = ? "
                        + "AND FKEYCOLID NOT IN (SELECT A.FKEYCOLID FROM (SELECT FKEYCOLID FROM " + srcTableName
                        + " WHERE FCOSTTYPEID = ? AND FEXPDATE = ?)A )";

                params = new Object[] {new SqlParameter(":FEXPDATE", java.sql.Types.DATE, effectTime),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, tarCostTypeId),
                    new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate()),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, srcCostTypeId),
                    new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate())};
                break;
            default:
                // Other mapped entities are matched by keycolid against all source rows of the
                // source cost type.
                strSql =
                    "UPDATE " + tarTableName + " SET FEXPDATE = ? WHERE FCOSTTYPEID = ? AND FEXPDATE = ? "
                        + "AND FKEYCOLID NOT IN (SELECT A.FKEYCOLID FROM (SELECT FKEYCOLID FROM " + srcTableName
                        + " WHERE FCOSTTYPEID = ?)A )";

                params = new Object[] {new SqlParameter(":FEXPDATE", java.sql.Types.DATE, effectTime),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, tarCostTypeId),
                    new SqlParameter(":FEXPDATE", java.sql.Types.DATE, DateUtils.getDeFaultExpDate()),
                    new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, srcCostTypeId)};
                break;
        }
        logger.info(strSql);
        DB.execute(new DBRoute("cal"), strSql, params);
    }

    /**
     * Only material cost information is handled: for target dimensions outside keyColIds whose
     * latest expiry is not the default expiry date, the source cost type's rows are copied into
     * the target, effective from that latest expiry date. Other mapped entities return without a
     * query.
     */
    public static void dealAgainExistsDataByAll(String entityName, DynamicObject updateBill, Set<Long> keyColIds) {
        // 物料工艺路线不处理
        if ("cad_routersetting".equalsIgnoreCase(entityName)) {
            return;
        }
        Long tarCostTypeId = updateBill.getLong("targetcosttype.id");
        Long srcCostTypeId = updateBill.getLong("srccosttype.id");

        // Only the target table is needed, since source rows are read through entity queries.
        String tarTableName = null;
        switch (entityName) {
            // 物料成本信息
            case "cad_matcostinfo":
                tarTableName = "T_BD_MATCOSTINFO";
                break;
            // 生效结果表
            case "cad_calceffectiveresult":
                tarTableName = "T_CAD_CALCEFFECTIVERESULT";
                break;
            // 跟踪表
            case "cad_trackstdcalcresult":
                tarTableName = "T_CAD_TRACKCALCRESUT";
                break;
            // 物料用料清单
            case "cad_bomsetting":
                tarTableName = "T_CAD_BOMSETTING";
                break;
            // 物料标准价目表
            case "cad_calcpurprices":
                tarTableName = "T_CAD_PURPRICES";
                break;
            // 自制资源费用更新
            case "cad_resourcerate":
                tarTableName = "T_CAD_RESOURCERATE";
                break;
            // 外协资源费用更新
            case "cad_resourceout":
                tarTableName = "T_CAD_RESOURCEOUT";
                break;
            // 委外价格目录
            case "cad_outsourceprice":
                tarTableName = "T_CAD_OUTSOURCEPRICE";
                break;
            default:
                break;
        }
        if (StringUtils.isEmpty(tarTableName)) {
            return;
        }

        String strSql = null;
        Object[] params = null;
        // Only the material cost entity gets a query; for the rest strSql stays null and the
        // method returns below.
        switch (entityName) {
            case "cad_matcostinfo":
                // 物料成本信息
                strSql = "SELECT FKEYCOLID,MAX(FEXPDATE) FEXPDATE FROM " + tarTableName
                    + " WHERE FCOSTTYPEID = ? AND FKEYCOLID NOT IN (" + StringUtils.join(keyColIds.toArray(), ",")
                    + ") GROUP BY FKEYCOLID";
                // The single placeholder is the target cost type; the keycol ids are joined into
                // the SQL text.
                params = new Object[] {new SqlParameter(":FCOSTTYPEID", java.sql.Types.BIGINT, tarCostTypeId)};
                break;
            default:
                break;
        }
        if (CadEmptyUtils.isEmpty(strSql)) {
            return;
        }

        // Maps each dimension to the expiry date its copied data will take effect from.
        Map<Long, Date> keyColIdMaxExpdates = new HashMap<>(16);
        DataSet data = DB.queryDataSet("dealAgainExistsDataByAll", new DBRoute("cal"), strSql, params);
        for (Row row : data) {
            Date expdate = row.getDate("FEXPDATE");
            // A dimension whose maximum expiry equals the default expiry date still has a current
            // row and is skipped.
            if (DateUtils.getDeFaultExpDate().compareTo(expdate) == 0) {
                continue;
            }
            keyColIdMaxExpdates.put(row.getLong("FKEYCOLID"), expdate);
        }
        // Nothing to restore means no copy and no save.
        if (CadEmptyUtils.isEmpty(keyColIdMaxExpdates)) {
            return;
        }

        // 添加标准成本估算结果数据，未更新的物料
        QFilter[] filters = {new QFilter("costtype", "=", srcCostTypeId),
            new QFilter("keycolid", "in", keyColIdMaxExpdates.keySet())};
        // Source rows for the collected dimensions are copied 1000 ids per batch as base data.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        // 针对查询维度值，分批复制数据
        Lists.partition(ids, 1000)
            .forEach(list -> saveCalcInfoByAll(updateBill, "cad_matcostinfo",
                "currency,material,lot,configuredcode,tracknumber,project,matversion,auxpty,keycol,keycolid,status,enable,bomtype,bom,processroute,processversion,consideryieldrate,considersubmaterialloss,considerpreparetime,considervalidperiod,iscalccurlevel,"
                    + "entryentity.element,entryentity.subelement,entryentity.standardcost,entryentity.stepamt",
                list, keyColIdMaxExpdates, true));
    }

    /**
     * 复制最大失效日期数据
     *
     * @param updateBill
     * @param entityName
     * @param copyfields
     * @param ids
     * @param keyColIdMaxExpdates
     * @param isbaseData
     */
    private static void saveCalcInfoByAll(DynamicObject updateBill, String entityName, String copyfields,
        List<Object> ids, Map<Long, Date> keyColIdMaxExpdates, boolean isbaseData) {
        // Copies one batch of rows into the target cost type, each effective from its dimension's
        // recorded expiry date.
        List<DynamicObject> tarObjlist = new ArrayList<>(10);
        // Remark template filled with the update bill number and the current time.
        String remark = ResManager.loadKDString("根据成本更新单%1$s复制生成，时间：%2$s。", "CostUpdateEstablishedHelper_6",
            "macc-cad-business", new Object[0]);
        QFilter qfIds = new QFilter("id", "in", ids);
        DynamicObject[] fromObjs = BusinessDataServiceHelper.load(entityName, copyfields, new QFilter[] {qfIds});

        // One number per loaded row is fetched in a single call; standard price data is numbered
        // under the price list entity that actually stores the copies.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(
            "cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName,
            BusinessDataServiceHelper.newDynamicObject(
                "cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName),
            null, fromObjs.length);
        String curTime = DateUtils.formatDate(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss");
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        for (int index = 0; index < fromObjs.length; index++) {
            DynamicObject fromObjTmp = fromObjs[index];
            final DynamicObject tarObj = BusinessDataServiceHelper
                .newDynamicObject("cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName);
            // Starts from a copy of every loaded property except the id, then overrides identity,
            // cost type, dates and audit fields.
            EntityUtil.copyPropertiesWithOutId(tarObj, fromObjTmp);
            // Base data gets a new global id used as both id and masterid, plus a number when the
            // code rule returned any; other entities get a bill number.
            if (isbaseData) {
                Long id = DBServiceHelper.genGlobalLongId();
                tarObj.set("id", id);
                tarObj.set("masterid", id);
                if (!CadEmptyUtils.isEmpty(numbers)) {
                    tarObj.set("number", numbers[index]);
                }
            } else {
                tarObj.set("billno", numbers[index]);
            }
            tarObj.set("costtype", updateBill.get("targetcosttype"));
            // The copy becomes effective where the dimension's old data stopped, read by keycolid.
            tarObj.set("effectdate", keyColIdMaxExpdates.get(fromObjTmp.getLong("keycolid.id")));
            tarObj.set("expdate", TimeUtils.getDeFaultExpDate());
            // Fills the template with the update bill number and the formatted time.
            tarObj.set("remark", String.format(remark, updateBill.get("billno"), curTime));
            tarObj.set("creator", userId);
            tarObj.set("createtime", time);
            tarObj.set("modifier", userId);
            tarObj.set("modifytime", time);
            tarObj.set("auditor", userId);
            tarObj.set("audittime", time);
            tarObjlist.add(tarObj);
        }
        if (!tarObjlist.isEmpty()) {
            SaveServiceHelper.save(tarObjlist.toArray(new DynamicObject[] {}));
        }
    }

    /**
     * 处理更新维度中存在的数据--先将旧成本类型数据失效
     */
    public static void dealExistsDataByPart(String entityName, List<Object> ids, Date effectTime, String selectFields,
        Set<String> tarExistsData) {
        // An empty batch issues no SQL.
        if (ids.isEmpty()) {
            return;
        }
        // Entity to table mapping; standard price data lives in the price list table, and an
        // unmapped entity does nothing.
        String tableName = null;
        switch (entityName) {
            // 物料成本信息
            case "cad_matcostinfo":
                tableName = "T_BD_MATCOSTINFO";
                break;
            // 生效结果表
            case "cad_calceffectiveresult":
                tableName = "T_CAD_CALCEFFECTIVERESULT";
                break;
            // 跟踪表
            case "cad_trackstdcalcresult":
                tableName = "T_CAD_TRACKCALCRESUT";
                break;
            // 物料用料清单
            case "cad_bomsetting":
                tableName = "T_CAD_BOMSETTING";
                break;
            // 物料工艺路线
            case "cad_routersetting":
                tableName = "T_CAD_ROUTERSETTING";
                break;
            // 物料标准价目表
            case "cad_calcpurprices":
                tableName = "T_CAD_PURPRICES";
                break;
            // 自制资源费用更新
            case "cad_resourcerate":
                tableName = "T_CAD_RESOURCERATE";
                break;
            // 外协资源费用更新
            case "cad_resourceout":
                tableName = "T_CAD_RESOURCEOUT";
                break;
            // 委外价格目录
            case "cad_outsourceprice":
                tableName = "T_CAD_OUTSOURCEPRICE";
                break;
            default:
                break;
        }
        if (StringUtils.isEmpty(tableName)) {
            return;
        }

        // Expires every row in the batch by setting its expiry to the confirmation time; ids are
        // joined straight into the IN list.
        String strSql =
            "UPDATE " + tableName + " SET FEXPDATE = ? WHERE FID IN (" + StringUtils.join(ids.toArray(), ",") + ")";

        final Object[] params = {new SqlParameter(":FEXPDATE", java.sql.Types.DATE, effectTime)};
        logger.info(strSql);
        DB.execute(new DBRoute("cal"), strSql, params);
        // Without selectFields only the expiry runs; with them the keys of the expired rows are
        // also collected.
        if (StringUtils.isEmpty(selectFields)) {
            return;
        }

        // 分批次查询必要数据
        List<List<Object>> splitLists = Lists.partition(ids, 2000);
        // Callers in this class pass at most 1000 ids, so for them this loop runs once per batch.
        for (List<Object> idsSp : splitLists) {
            QFilter[] filters = {new QFilter("id", "in", idsSp)};
            // Loads from the price list entity when given the calculation price entity, matching
            // the table just updated.
            DynamicObject[] datas =
                BusinessDataServiceHelper.load("cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName,
                    selectFields, filters);
            String[] fields = selectFields.split(",");
            for (DynamicObject data : datas) {
                // Keys go into the caller's shared set, which the copy step later checks to decide
                // effective dates.
                tarExistsData.add(getKey(fields, data));
            }
        }
    }

    /**
     * Joins the named field values into one key, each followed by "#", with "0" for a null value.
     * Example: fields workcenter.id and resource.id with values 11 and 22 give "11#22#".
     */
    private static String getKey(String[] fields, DynamicObject data) {
        StringBuilder sg = new StringBuilder();
        for (String field : fields) {
            // Null values become "0", so a missing reference and a zero id give the same key.
            sg.append(data.get(field) != null ? data.getString(field) : "0");
            sg.append("#");
        }
        return sg.toString();
    }

    /**
     * 复制物料用料清单并启用
     *
     * @param bill
     * @param keycols
     * @param effectTime
     */
    public static void copyBomSetting(DynamicObject bill, Set<String> keycols, Date effectTime) {
        // Audited (status C) and enabled BOM settings with the given keycols; updateBillData adds
        // the source cost type condition.
        QFilter filter = new QFilter("keycol", "in", keycols);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", true));
        // The keycol alone identifies an expired target row when choosing effective dates.
        String selectFields = "keycol";
        // Copied as base data with new ids and numbers, and with effective dates taken from
        // existing target data.
        updateBillData(bill, "cad_bomsetting",
            "costtype,number,remark,material,bomversion,auxprop,keycol,keycolid,project,tracknumber,configuredcode,lot,bomtype,bom,status,enable,creator,createtime,modifier,modifytime,"
                + "audit,auditdate,bizctrl,chargedefsubelement,chargestdrate,isbomversion,isauxprop,consideryieldrate,considersubmaterialloss,considervalidperiod,lossrateformula,isdowncalc",
            filter, selectFields, effectTime, true, true, null);
    }

    /**
     * 复制物料工艺路线并启用
     *
     * @param bill
     * @param keyCols
     * @param effectTime
     */
    public static void copyRoutersetting(DynamicObject bill, Set<String> keyCols, Date effectTime) {
        // 指定物料更新，复制单据维度包含更新维度
        QFilter filter = new QFilter("materialentry.keycol", "in", keyCols);
        // First pass: audited router settings whose material entries carry one of the keycols.
        filter.and(new QFilter("status", "=", "C"));
        // isInitDate is false, so every copy is effective from effectTime; no select fields means
        // no keys are collected.
        updateBillData(bill, "cad_routersetting",
            "costtype,number,remark,router,version,routertype,matgroup,considerpreparetime,status,enable,creator,createtime,modifier,modifytime,"
                + "audit,auditdate,materialentry.material,materialentry.auxpty,materialentry.configuredcode,materialentry.tracknumber,materialentry.project,materialentry.lot,"
                + "materialentry.bizctrl,materialentry.seq,materialentry.keycol,materialentry.keycolid",
            filter, null, effectTime, true, false, null);
        // 再复制工艺路线类型为C的已审核工艺路线
        filter = new QFilter("routertype", "=", "C");
        // Second pass: all audited router settings of type C in the source cost type, whatever
        // their keycols.
        filter.and(new QFilter("status", "=", "C"));
        // Target rows matching this filter are expired and copied again in the same way as the
        // first pass.
        updateBillData(bill, "cad_routersetting",
            "costtype,number,remark,router,version,routertype,matgroup,considerpreparetime,status,enable,creator,createtime,modifier,modifytime,"
                + "audit,auditdate,materialentry.material,materialentry.auxpty,materialentry.configuredcode,materialentry.tracknumber,materialentry.project,materialentry.lot,"
                + "materialentry.bizctrl,materialentry.seq,materialentry.keycol,materialentry.keycolid",
            filter, null, effectTime, true, false, null);
    }

    /**
     * 生成物料标准价目表
     *
     * @param bill
     * @param keyColIds
     * @param outKeyColIds 不更新的维度
     * @param effectTime
     */
    public static void copyPurPrices(DynamicObject bill, Set<Long> keyColIds, Set<Long> outKeyColIds, Date effectTime,
        Map<String, Long> matCostInfos) {
        // 维度信息为空，直接返回
        if (CadEmptyUtils.isEmpty(outKeyColIds)) {
            return;
        }
        // The two IN conditions together keep only dimensions present in both keyColIds and
        // outKeyColIds.
        QFilter filter = new QFilter("keycolid", "in", keyColIds);
        filter.and("keycolid", "in", outKeyColIds);
        // The dimension id serves as the key when matching expired target rows.
        String selectFields = "keycolid.id";
        // Copied as bills with new bill numbers; the material cost map supplies each copy's
        // matcostid.
        updateBillData(bill, "cad_calcpurprices",
            "costtype,billno,currency,remark,material,matversion,auxpty,keycol,keycolid,project,tracknumber,configuredcode,lot,pricerule,"
                + "amount,creator,createtime,modifier,modifytime,auditor,auditdate,entryentity.element,entryentity.subelement,entryentity.price,"
                + "entryentity.rate,entryentity.seq,billstatus",
            filter, selectFields, effectTime, false, true, matCostInfos);
    }

    /**
     * 复制委外价格目录单据
     */
    public static void copyOutSourcePrice(DynamicObject updateBill, Set<Long> ids, Set<Long> keyColIds,
        Date effectTime) {
        // Because the filter starts with the id condition, updateBillData drops its default source
        // cost type condition for this entity.
        QFilter filter = new QFilter("id", "in", ids);
        // The dimension restriction is applied only when keyColIds is not empty.
        if (!CadEmptyUtils.isEmpty(keyColIds)) {
            filter.and("keycolid", "in", keyColIds);
        }
        filter.and("billstatus", "=", "C");
        // Expired target rows are matched to copies by dimension id.
        String selectFields = "keycolid.id";
        updateBillData(updateBill, "cad_outsourceprice",
            "costtype,billno,currency,remark,material,matversion,auxpty,keycol,keycolid,project,tracknumber,configuredcode,lot,bat,element,subelement,pricerule,price,"
                + "creator,createtime,modifier,modifytime,auditor,auditdate,billstatus,"
                + "entryentity.extelement,entryentity.extsubelement,entryentity.amount",
            filter, selectFields, effectTime, false, true, null);
    }

    /**
     * 自制资源费用更新单信息复制
     *
     * @param bill
     * @param ids
     */
    public static void copyResourceRate(DynamicObject bill, Date effectTime, Set<Long> ids) {
        // The filter starts with billstatus, so updateBillData keeps its source cost type
        // condition for these ids.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("id", "in", ids);
        // A resource rate is identified by its work center and resource pair, for example
        // "11#22#".
        String selectFields = "workcenter.id,resource.id";
        updateBillData(bill, "cad_resourcerate",
            "costtype,billno,currency,remark,datasrc,workcenter,resource,pricerule,workhourunit,element,subelement,preworkhourprice,realworkhourprice,creator,createtime,"
                + "modifier,modifytime,auditor,auditdate,billstatus,calcbasis,qty,amount,resourceunit,"
                + "entryentity.attaelement,entryentity.attasubelement,entryentity.seq,entryentity.attaqty,entryentity.attaamt",
            filter, selectFields, effectTime, false, true, null);
    }

    /**
     * 外协资源费用更新单信息复制
     *
     * @param bill
     * @param ids
     */
    public static void copyResourceOut(DynamicObject bill, Date effectTime, Set<Long> ids) {
        // Audited outsourced resource bills among the given ids.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("id", "in", ids);
        // These fields together identify an outsourced resource line when matching expired target
        // rows and their expiry dates.
        String selectFields =
            "material.id,auxpty.id,resource.id,manuorg.id,srcroute,route.id,pdmrouteid,processseq,operationno,operation.id,operationdesc,workstation.id";
        updateBillData(bill, "cad_resourceout",
            "costtype,billno,currency,datasrc,material,auxpty,resource,element,subelement,pricerule,calcbasis,resourceunit,qty,amount,creator,createtime,modifier,"
                + "modifytime,auditor,auditdate,billstatus,entryentity.attaelement,entryentity.attasubelement,entryentity.attaqty,entryentity.attaamt,"
                + "ressupentry.supplier,ressupentry.quotaratio,ressupentry.unitprice,manuorg,srcroute,route,pdmrouteid,processseq,operationno,operation,operationdesc,workstation",
            filter, selectFields, effectTime, false, true, null);
    }

    /**
     * 复制单据信息
     *
     * @param updateBill 成本更新单
     * @param entityName 实体标识
     * @param copyfields 复制字段
     * @param filter 过滤条件
     * @param selectFields 列表过滤字段
     * @param effectTime 生效时间
     * @param isbaseData 是否是基础资料
     */
    private static void updateBillData(DynamicObject updateBill, String entityName, String copyfields, QFilter filter,
        String selectFields, Date effectTime, boolean isbaseData, boolean isInitDate,
        Map<String, Long> matCostInfos) {
        // Source rows are limited to the source cost type unless, for outsource price and resource
        // entities, the filter's own property is id, in which case the given ids are copied as
        // they are.
        QFilter defSrcQfilter = new QFilter("costtype", "=", updateBill.get("srccosttype.id"));
        if (("cad_outsourceprice".equals(entityName) || "cad_resourcerate".equals(entityName)
            || "cad_resourceout".equals(entityName)) && filter != null && "id".equals(filter.getProperty())) {
            defSrcQfilter = null;
        }

        // The two conditions are combined with filter to list the source rows to copy.
        QFilter[] filters = {defSrcQfilter, filter};
        List<Object> fromIds = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);

        // 自制、外协资源费用更新， 只更新数据维度包含成本确认单数据维度的数据
        QFilter resourceQFilter = null;
        // For these entities the id condition only picks source rows; the remaining conditions,
        // and for resources an explicit id list, select the target rows to replace.
        if ("cad_outsourceprice".equals(entityName) || "cad_resourcerate".equals(entityName)
            || "cad_resourceout".equals(entityName)) {
            // Splits the filter into its single conditions so the id condition can be separated
            // from the rest.
            QFilter[] fs = filter.recombine();
            QFilter newFilter = null;
            QFilter filterId = null;
            for (QFilter f : fs) {
                if (!"id".equals(f.getProperty())) {
                    if (newFilter == null) {
                        newFilter = f;
                    } else {
                        newFilter.and(f);
                    }
                } else {
                    filterId = f;
                }
            }
            // Target rows are filtered by the non-id conditions only, since source ids never occur
            // among target rows.
            filter = newFilter;
            // Resource rates: a target row is replaced only when its exact resource and work
            // center pair appears among the selected source bills.
            if ("cad_resourcerate".equals(entityName)) {
                // 中心资源
                DynamicObjectCollection resourceRates = QueryServiceHelper.query("cad_resourcerate",
                    "workcenter,resource", new QFilter[] {filterId});
                Set<Long> workCenterIds = new HashSet<>(10);
                Map<Long, Set<Long>> resWorkCenterMap = new HashMap<>(16);
                // Maps each resource to all work centers it is paired with in the source bills.
                for (DynamicObject resourceRate : resourceRates) {
                    resWorkCenterMap.computeIfAbsent(resourceRate.getLong("resource"), p -> new HashSet<>())
                        .add(resourceRate.getLong("workcenter"));
                    workCenterIds.add(resourceRate.getLong("workcenter"));
                }
                // 目标成本类型-需要更新的数据
                filters = new QFilter[] {new QFilter("costtype", "=", updateBill.get("targetcosttype.id")),
                    new QFilter("expdate", "=", DateUtils.getDeFaultExpDate()), filter,
                    new QFilter("resource", "in", resWorkCenterMap.keySet()),
                    new QFilter("workcenter", "in", workCenterIds)};
                // Ids of target rows whose exact pair matches.
                Set<Long> ids = new HashSet<>(10);

                // 组装后的符合筛选条件的数据
                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query(entityName, "id,workcenter,resource", filters);
                // The work center set is no longer needed once the IN filters were built.
                workCenterIds.clear();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Long resource = dynamicObject.getLong("resource"), workcenter = dynamicObject.getLong("workcenter");
                    // The IN filters allow cross pairs, so each row is checked here. Example:
                    // source pairs (r1,w1) and (r2,w2) let target (r1,w2) through the filters, but
                    // it is dropped.
                    if (resWorkCenterMap.containsKey(resource) && resWorkCenterMap.get(resource).contains(workcenter)) {
                        ids.add(dynamicObject.getLong("id"));
                    }
                }
                resWorkCenterMap.clear();
                // Restricts the target query below to the exactly matched ids.
                resourceQFilter = new QFilter("id", "in", ids);
            } else if ("cad_resourceout".equals(entityName)) {
                // 外协资源
                DynamicObjectCollection resourceOuts = QueryServiceHelper.query("cad_resourceout",
                    "resource,route,processseq,operationno", new QFilter[] {filterId});
                Set<Long> routeIds = new HashSet<>(10);
                Map<Long, Set<String>> resRouteInfoMap = new HashMap<>(16);
                // Outsourced resources: each resource maps to route@processseq@operationno strings
                // from the source bills.
                for (DynamicObject resourceOut : resourceOuts) {
                    resRouteInfoMap.computeIfAbsent(resourceOut.getLong("resource"), p -> new HashSet<>())
                        .add(resourceOut.getString("route") + "@" + resourceOut.getString("processseq") + "@"
                            + resourceOut.getString("operationno"));
                    routeIds.add(resourceOut.getLong("route"));
                }
                // 目标成本类型-需要更新的数据
                filters = new QFilter[] {new QFilter("costtype", "=", updateBill.get("targetcosttype.id")),
                    new QFilter("expdate", "=", DateUtils.getDeFaultExpDate()), filter,
                    new QFilter("resource", "in", resRouteInfoMap.keySet()), new QFilter("route", "in", routeIds)};
                // Ids of target rows whose resource and route, sequence and operation all match.
                Set<Long> ids = new HashSet<>(10);

                // 组装后的符合筛选条件的数据
                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query(entityName, "id,resource,route,processseq,operationno", filters);
                routeIds.clear();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Long resource = dynamicObject.getLong("resource");
                    String routeInfo = dynamicObject.getString("route") + "@" + dynamicObject.getString("processseq")
                        + "@" + dynamicObject.getString("operationno");
                    // Route is only an IN filter above; the full route string must match under the
                    // same resource.
                    if (resRouteInfoMap.containsKey(resource) && resRouteInfoMap.get(resource).contains(routeInfo)) {
                        ids.add(dynamicObject.getLong("id"));
                    }
                }
                resRouteInfoMap.clear();
                // Restricts the later target query to these ids.
                resourceQFilter = new QFilter("id", "in", ids);
            }
        }

        // Current target rows to replace; null parts of the array are conditions that do not apply
        // to this entity.
        filters = new QFilter[] {new QFilter("costtype", "=", updateBill.get("targetcosttype.id")),
            new QFilter("expdate", "=", DateUtils.getDeFaultExpDate()), filter, resourceQFilter};
        // Price list data is queried through the entity that stores the target copies.
        List<Object> toIds = QueryServiceHelper.queryPrimaryKeys(
            "cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName, filters, null, -1);
        // 更新维度中存在的数据，并且是需要更新的数据，先将旧成本类型数据失效
        Set<String> tarExistsData = new HashSet<>(10);
        // 更新非本次核算维度中的存在的数据，先将旧成本类型数据失效
        Boolean isAllUpdate = updateBill.getBoolean("isallupdate");
        // For a full update, target rows absent from the source are expired before the matched
        // rows.
        if (Boolean.TRUE.equals(isAllUpdate)) {
            dealNotExistsDataByAll(entityName, updateBill, effectTime);
        }
        // 针对查询维度值，分批失效旧数据
        Lists.partition(toIds, 1000)
            .forEach(list -> dealExistsDataByPart(entityName, list, effectTime, selectFields, tarExistsData));

        // 自制、外协实体中重复数据只保留billno较大的
        if ("cad_resourcerate".equals(entityName)) {
            // Among source bills for the same resource and work center only the first in billno
            // descending order is copied. Example: bills B002 and B001 for r1@w1 keep B002.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName,
                "id,billno,workcenter,resource", new QFilter[] {new QFilter("id", "in", fromIds)}, "billno desc");
            // fromIds is refilled in the query's order, so only the kept ids are copied.
            fromIds.clear();
            Set<String> existResStr = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long resource = dynamicObject.getLong("resource"), workcenter = dynamicObject.getLong("workcenter");
                String key = resource + "@" + workcenter;
                if (existResStr.add(key)) {
                    fromIds.add(dynamicObject.getLong("id"));
                }
            }
        } else if ("cad_resourceout".equals(entityName)) {
            // Same rule for outsourced resources, keyed by resource plus route, sequence and
            // operation.
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query(entityName, "id,billno,resource,route,processseq,operationno",
                    new QFilter[] {new QFilter("id", "in", fromIds)}, "billno desc");
            fromIds.clear();
            Set<String> existResStr = new HashSet<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long resource = dynamicObject.getLong("resource");
                String routeInfo = dynamicObject.getString("route") + "@" + dynamicObject.getString("processseq") + "@"
                    + dynamicObject.getString("operationno");
                String key = resource + "@" + routeInfo;
                // A key already seen is skipped, which drops the lower bill number.
                if (existResStr.add(key)) {
                    fromIds.add(dynamicObject.getLong("id"));
                }
            }
        }
        // 针对查询维度值，分批复制数据
        List<Long> newIds = new ArrayList<>(fromIds.size());
        // Copies 1000 source rows per call and gathers the ids of all new rows.
        Lists.partition(fromIds, 1000).forEach(list -> {
            List<Long> ids = saveCalcInfo(updateBill, entityName, copyfields, selectFields, list, effectTime,
                tarExistsData, isbaseData, isInitDate, matCostInfos);
            newIds.addAll(ids);
        });
        // Duplicate cleanup is requested for entities outside the price and resource group.
        if (!("cad_calcpurprices".equals(entityName) || "cad_resourceout".equals(entityName)
            || "cad_resourcerate".equals(entityName) || "cad_outsourceprice".equals(entityName))) {
            // 防重
            cleanUpDeal(toIds, newIds, entityName, effectTime);
        }

    }

    /**
     * Finds new copies identical to the target rows just expired, sets those old rows back to the
     * default expiry date and deletes the identical copies, so unchanged data keeps its original
     * rows.
     */
    private static void cleanUpDeal(List<Object> toIds, List<Long> newIds, String entityName, Date effectTime) {
        String algoStr = "cleanUpDeal";
        String peekStr = "";
        String field = "";
        // peekStr lists the head fields that must match; field lists the entry fields compared
        // pair by pair, and an empty field list returns without changes.
        switch (entityName) {
            // 物料用料清单
            case "cad_bomsetting":
                peekStr = "costtype,material,bomtype,bom,chargedefsubelement,chargestdrate,isdowncalc";
                break;
            // 物料工艺路线
            case "cad_routersetting":
                peekStr = "costtype,router,considerpreparetime";
                field = "materialentry.material material";
                break;
            // 自制资源费用更新
            case "cad_resourcerate":
                peekStr = "costtype,workcenter,resource,element,subelement,calcbasis,resourceunit,qty,pricerule,amount";
                field =
                    "entryentity.attaelement attaelement,entryentity.attasubelement attasubelement,entryentity.attaqty attaqty,entryentity.attaamt attaamt";
                break;
            // 委外价格目录
            case "cad_outsourceprice":
                peekStr = "costtype,material,matversion,auxpty,element,subelement,bat,price";
                field = "entryentity.extelement extelement,entryentity.extsubelement extsubelement,entryentity.amount amount";
                break;
            default:
                break;
        }

        if (CadEmptyUtils.isEmpty(field)) {
            return;
        }
        // Old rows are the replaced target ids whose expiry now equals this run's effectTime.
        QFilter oldFielter = new QFilter("id", "in", toIds);
        oldFielter.and(new QFilter("expdate", "=", effectTime));
        // Aliases keep old and new ids apart after the join.
        DataSet oldDS = QueryServiceHelper.queryDataSet(algoStr, entityName, "id oldid," + peekStr,
            oldFielter.toArray(), null);
        QFilter newFielter = new QFilter("id", "in", newIds);
        DataSet newDS = QueryServiceHelper.queryDataSet(algoStr, entityName, "id newid," + peekStr,
            newFielter.toArray(), null);

        // Each head field becomes one equality join key.
        String[] fieldArr = peekStr.split(",");
        // Chaining on for every field means a pair joins only when all head fields are equal.
        JoinDataSet joinDataSet = oldDS.join(newDS);
        for (int i = 0; i < fieldArr.length; i++) {
            joinDataSet = joinDataSet.on(fieldArr[i], fieldArr[i]);
        }
        // Only the id pairs are needed afterwards.
        DataSet joinRes = joinDataSet.select(new String[] {"oldid", "newid"}).finish();
        Iterator<Row> ite = joinRes.iterator();

        Set<Long> oldSet = new HashSet<>(8);
        Set<Long> newSet = new HashSet<>(8);
        // For BOM settings equal head fields alone mark a pair as unchanged.
        if ("cad_bomsetting".equals(entityName)) {
            while (ite.hasNext()) {
                Row row = ite.next();
                oldSet.add(row.getLong("oldid"));
                newSet.add(row.getLong("newid"));
            }

        } else {
            while (ite.hasNext()) {
                Row row = ite.next();
                // Loads the entry rows of both sides, one pair at a time.
                DynamicObjectCollection oldEntryCol =
                    QueryServiceHelper.query(entityName, field, new QFilter[] {new QFilter("id", "=", row.getLong("oldid"))});

                DynamicObjectCollection newEntryCol = QueryServiceHelper.query(entityName, field,
                    new QFilter[] {new QFilter("id", "=", row.getLong("newid"))});

                // Pairs with no entries on either side count as unchanged.
                if (oldEntryCol == null && newEntryCol == null) {
                    oldSet.add(row.getLong("oldid"));
                    newSet.add(row.getLong("newid"));
                    continue;
                } else if (oldEntryCol == null && newEntryCol != null && newEntryCol.isEmpty()
                    || newEntryCol == null && oldEntryCol != null && oldEntryCol.isEmpty()) {
                    oldSet.add(row.getLong("oldid"));
                    newSet.add(row.getLong("newid"));
                    continue;
                } else if (oldEntryCol != null && newEntryCol != null && oldEntryCol.size() != newEntryCol.size()) {
                    // Different entry counts mean the data changed; the new copy is kept and the
                    // old row stays expired.
                    continue;
                }

                // Set as soon as any entry pair differs.
                boolean notSameFlag = false;
                switch (entityName) {
                    // Entries are compared by position, so the same materials in a different order
                    // count as changed.
                    case "cad_routersetting":
                        if (oldEntryCol != null && newEntryCol != null) {
                            for (int i = 0; i < oldEntryCol.size(); i++) {
                                DynamicObject oldDyn = oldEntryCol.get(i),
                                    newDyn = newEntryCol.get(i);
                                long oldmaterial = oldDyn.getLong("material");
                                long newmaterial = newDyn.getLong("material");
                                if (oldmaterial != newmaterial) {
                                    notSameFlag = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case "cad_resourcerate":
                        if (oldEntryCol != null && newEntryCol != null) {
                            for (int i = 0; i < oldEntryCol.size(); i++) {
                                DynamicObject oldDyn = oldEntryCol.get(i),
                                    newDyn = newEntryCol.get(i);

                                long oldattaelement = oldDyn.getLong("attaelement");
                                long newattaelement = newDyn.getLong("attaelement");
                                long oldattasubelement = oldDyn.getLong("attasubelement");
                                long newattasubelement = newDyn.getLong("attasubelement");
                                BigDecimal oldattaqty = oldDyn.getBigDecimal("attaqty");
                                BigDecimal newattaqty = newDyn.getBigDecimal("attaqty");
                                BigDecimal oldattaamt = oldDyn.getBigDecimal("attaamt");
                                BigDecimal newattaamt = newDyn.getBigDecimal("attaamt");
                                // Any difference in element, sub element, quantity or amount marks
                                // the pair as changed.
                                if (oldattaelement != newattaelement || oldattasubelement != newattasubelement
                                    || oldattaqty.compareTo(newattaqty) != 0 || oldattaamt.compareTo(newattaamt) != 0) {
                                    notSameFlag = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case "cad_outsourceprice":
                        if (oldEntryCol != null && newEntryCol != null) {
                            for (int i = 0; i < oldEntryCol.size(); i++) {
                                DynamicObject oldDyn = oldEntryCol.get(i),
                                    newDyn = newEntryCol.get(i);

                                long oldExtElement = oldDyn.getLong("extelement");
                                long newExtElement = newDyn.getLong("extelement");
                                long oldExtSubElement = oldDyn.getLong("extsubelement");
                                long newExtSubElement = newDyn.getLong("extsubelement");
                                // A null amount compares as zero on both sides.
                                BigDecimal oldAmount =
                                    oldDyn.getBigDecimal("amount") == null ? BigDecimal.ZERO : oldDyn.getBigDecimal("amount");
                                BigDecimal newAmount =
                                    newDyn.getBigDecimal("amount") == null ? BigDecimal.ZERO : newDyn.getBigDecimal("amount");
                                if (oldExtElement != newExtElement || oldExtSubElement != newExtSubElement
                                    || oldAmount.compareTo(newAmount) != 0) {
                                    notSameFlag = true;
                                    break;
                                }
                            }
                        }
                        break;
                }
                // Only fully equal pairs are restored and deleted.
                if (!notSameFlag) {
                    oldSet.add(row.getLong("oldid"));
                    newSet.add(row.getLong("newid"));
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("entityName：");
        sb.append(entityName);
        if (!oldSet.isEmpty()) {
            // 把老的数据找回来
            DynamicObject[] oldDynArr =
                BusinessDataServiceHelper.load(oldSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            for (int i = 0; i < oldDynArr.length; i++) {
                // Restoring the default expiry makes the old row current again.
                oldDynArr[i].set("expdate", TimeUtils.getDeFaultExpDate());
            }
            SaveServiceHelper.update(oldDynArr);
            String info = String.format(
                ResManager.loadKDString(" old单据ID：%s", "CostUpdateEstablishedHelper_9", "macc-cad-business", new Object[0]),
                getIdsLog(oldSet));
            sb.append(info);
        }
        if (!newSet.isEmpty()) {
            String info = String.format(
                ResManager.loadKDString(" new单据ID：%s", "CostUpdateEstablishedHelper_10", "macc-cad-business", new Object[0]),
                getIdsLog(newSet));
            sb.append(info);
            // Deletes the duplicate copies; their ids are logged first.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), newSet.toArray());
        }
        logger.info(String.format("删除没有变化数据操作结束，%s", sb));

    }

    /**
     * Space-separated ids for the log message.
     */
    private static StringBuilder getIdsLog(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(String.valueOf(id));
            sb.append(' ');
        }
        return sb;
    }

    /**
     * 保存单据信息
     *
     * @param updateBill 成本更新单
     * @param entityName 实体标识
     * @param copyfields 复制字段
     * @param selectFields 列表过滤字段
     * @param ids 批量数据
     * @param effectTime 生效日期
     * @param tarExistsData 目标成本类型已存在的数据
     * @param isbaseData 是否是基础资料
     * @param isInitDate 是否按目标成本类型已有数据确定生效日期
     * @param matCostInfos 物料成本信息
     */
    private static List<Long> saveCalcInfo(DynamicObject updateBill, String entityName, String copyfields,
        String selectFields, List<Object> ids, Date effectTime, Set<String> tarExistsData, boolean isbaseData,
        boolean isInitDate, Map<String, Long> matCostInfos) {

        // Ids of the rows created here, returned for the duplicate cleanup.
        List<Long> resultList = new ArrayList<>(10);
        List<DynamicObject> tarObjlist = new ArrayList<>(10);
        String remark = ResManager.loadKDString("根据成本更新单%1$s复制生成，源单单据“%2$s”。",
            "CostUpdateEstablishedHelper_7", "macc-cad-business", new Object[0]);
        QFilter qfIds = new QFilter("id", "in", ids);
        // Loads only the fields to be copied.
        DynamicObject[] fromObjs = BusinessDataServiceHelper.load(entityName, copyfields, new QFilter[] {qfIds});

        // Reserves one number per source row in one call, under the entity that receives the
        // copies.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(
            "cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName,
            BusinessDataServiceHelper.newDynamicObject(
                "cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName),
            null, fromObjs.length);

        // Per dimension dates used below as effective dates: latest material cost effective date
        // for price lists, latest existing expiry date for the other entities.
        Map<Long, Date> existExpdates = null;
        if ("cad_calcpurprices".equals(entityName)) {
            existExpdates = NewStdCalculateHelper.getMatCostMaxEffectDate(updateBill.getLong("targetcosttype.id"),
                getKeyColIds(entityName, fromObjs));
        } else {
            existExpdates = NewStdCalculateHelper.getExistMaxExpdate(entityName, updateBill.getLong("targetcosttype.id"),
                getKeyColIds(entityName, fromObjs));
        }

        // 资源费用
        Map<String, Date> existExpdatesByResource =
            NewStdCalculateHelper.getExistMaxExpdateByResource(entityName, updateBill.getLong("targetcosttype.id"));

        // Source number or bill number quoted in the remark.
        String srcBillNo = "";
        for (int index = 0; index < fromObjs.length; index++) {
            DynamicObject fromObjTmp = fromObjs[index];
            final DynamicObject tarObj =
                BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices".equals(entityName) ? "cad_purprices" : entityName);
            // Starts from all loaded fields except the id; identity, cost type and dates are set
            // next.
            EntityUtil.copyPropertiesWithOutId(tarObj, fromObjTmp);

            // 基础资料生成新的id和编码，单据生成新的单据编号
            if (isbaseData) {
                // Base data gets a new global id as id and masterid, and the id is recorded right
                // away.
                Long id = DBServiceHelper.genGlobalLongId();
                tarObj.set("id", id);
                tarObj.set("masterid", id);
                tarObj.set("number", numbers[index]);
                resultList.add(id);
                srcBillNo = fromObjTmp.getString("number");
            } else {
                // Bills get a new bill number; their ids are read back after saving.
                tarObj.set("billno", numbers[index]);
                srcBillNo = fromObjTmp.getString("billno");
            }
            tarObj.set("costtype", updateBill.get("targetcosttype"));
            // Standard price copies are marked as coming from a cost update and linked to material
            // cost information.
            if ("cad_calcpurprices".equals(entityName)) {
                tarObj.set("datasrc", "costupdate");
                // 物料标准
                tarObj.set("matcostid", getMatCostIdByPrice(matCostInfos, tarObj));
            }
            // 按目标成本类型已存在的数据确定生效日期
            if (isInitDate) {
                // True when a target row with the same key was expired in this run.
                Boolean isInit = isInitEffectDate(selectFields, tarExistsData, tarObj);
                Date effectDate = null;
                if (Boolean.TRUE.equals(isInit)) {
                    // Resources take the latest expiry recorded under the same key, falling back
                    // to effectTime.
                    if ("cad_resourcerate".equals(entityName) || "cad_resourceout".equals(entityName)) {
                        // 资源费用的生效日期带出已存在数据的最大失效日期，如果不存在则带出确认生效时间
                        String key = getKey(selectFields.split(","), tarObj);
                        effectDate = existExpdatesByResource.get(key);
                        effectDate = effectDate == null ? effectTime : effectDate;
                    } else if ("cad_calcpurprices".equals(entityName)) {
                        // 物料标准价目表生效日期取物料成本信息中生效日期
                        effectDate = existExpdates.get(fromObjTmp.getLong("keycolid.id"));
                        // Price lists follow the material cost effective date of the dimension, or
                        // the default effective date.
                        effectDate = effectDate == null ? TimeUtils.getDefaultEffectDate() : effectDate;
                    } else {
                        // 生效日期带出已存在数据的最大失效日期，如果不存在则带出确认生效时间
                        effectDate = existExpdates.get(fromObjTmp.getLong("keycolid.id"));
                        // Other entities start where the dimension's latest expiry ended, or at
                        // effectTime.
                        effectDate = effectDate == null ? effectTime : effectDate;
                    }
                } else if (!("cad_resourcerate".equals(entityName) || "cad_resourceout".equals(entityName)
                    || "cad_outsourceprice".equals(entityName))) {
                    // With no replaced row, these entities use the default effective date.
                    // Example: a BOM setting whose keycol had no current target row.
                    effectDate = TimeUtils.getDefaultEffectDate();
                } else {
                    // A new resource or outsource price with no replaced row takes effect at
                    // effectTime.
                    effectDate = effectTime;
                }
                tarObj.set("effectdate", effectDate);
            } else {
                // Without date initialisation, used for router settings, every copy takes effect
                // at effectTime.
                tarObj.set("effectdate", effectTime);
            }
            // Every copy starts current, with the default expiry date.
            tarObj.set("expdate", TimeUtils.getDeFaultExpDate());
            // The remark names the update bill and the source row.
            tarObj.set("remark", String.format(remark, updateBill.get("billno"), srcBillNo));
            tarObj.set("createtime", new Date());
            tarObj.set("auditdate", new Date());
            tarObjlist.add(tarObj);
        }
        if (!tarObjlist.isEmpty()) {
            SaveServiceHelper.save(tarObjlist.toArray(new DynamicObject[] {}));
        }
        // Bills had no id assigned here, so the new ids are found through the reserved bill
        // numbers.
        if (!isbaseData) {
            // 非基础资料根据编码获取ID
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entityName,
                new QFilter[] {new QFilter("billno", "in", numbers)}, null, -1);
            // Converts primary keys to Long through their string form.
            List<Long> pkIdList = pkIds.stream().map(r -> Long.valueOf(String.valueOf(r)))
                .collect(java.util.stream.Collectors.toList());
            resultList.addAll(pkIdList);
        }
        return resultList;
    }

    /**
     * 判断目标成本类型是否存在该数据
     */
    private static boolean isInitEffectDate(String selectFields, Set<String> tarExistsData, DynamicObject tarObj) {
        // No expired target rows means no copy inherits a date.
        if (CadEmptyUtils.isEmpty(tarExistsData)) {
            return false;
        }
        String[] fields = selectFields.split(",");
        // The key uses the same fields and format as the keys collected during expiry, so equal
        // values match.
        return tarExistsData.contains(getKey(fields, tarObj));
    }

    /**
     * Material cost id for a price list copy, keyed by targetCostTypeId@keycol; 0 when the map is
     * empty or has no entry.
     */
    private static Long getMatCostIdByPrice(Map<String, Long> matCostInfos, DynamicObject tarObj) {
        if (CadEmptyUtils.isEmpty(matCostInfos)) {
            return 0L;
        }
        // The cost type must already be set on tarObj, otherwise the lookup would use the source
        // cost type.
        Long val = matCostInfos.get(tarObj.getString("costtype.id") + "@" + tarObj.getString("keycol"));
        return val != null ? val : 0L;
    }

    /**
     * 正式确认前进行校验
     *
     * @param updateParam 成本更新单据信息
     * @param failKeycolIds 校验不通过的那些维度
     */
    public static void doCheck(UpdateParam updateParam, Set<Long> failKeycolIds) {
        // Copies the check item ids into a list for the action lookup.
        List<Long> checkItemList = updateParam.getCheckItemIds().stream().collect(Collectors.toList());
        Long costTypeId = updateParam.getSrcCostTypeId();
        Long taskId = updateParam.getTaskId();
        // 成本更新确认
        String taskType = "cad_costupdatenew";
        // The context ties check results to the task id and the source cost type.
        CalcCheckContext context = new CalcCheckContext();
        context.setCheckResultId(taskId);
        context.setTaskType(taskType);
        context.setGlobalId(DBServiceHelper.genGlobalLongId());
        context.setCheckMode(1);
        context.setCostTypeId(costTypeId);
        // Update parameters are passed as JSON for the check actions to read.
        context.setCheckParamJs(getUpdateJs(updateParam));
        context.setAppNum("sca");
        context.getParams().put("calcDate", TimeServiceHelper.now());
        // Actions for the enabled check items of this task type.
        List<AbstractCalcCheckAction> checkActionList =
            CalcCheckHelper.getCheckActionList(context, checkItemList, taskType, "sca");
        // No actions means no progress writes, no task update and no failed dimensions.
        Integer i = checkActionList.size();
        if (i == 0) {
            return;
        }
        // 页面执行进度处理
        i = 100 / i;
        int j = 1;
        for (AbstractCalcCheckAction action : checkActionList) {
            // 执行校验
            action.execute();
            // Progress is written after each action finishes.
            logProgress(updateParam.getPageId(), "progress", String.valueOf(i * j));
            j++;
        }
        // 更新卷算任务
        TaskServiceHelper.updateProgress(costTypeId, taskId, 100, 3);
        // For a partial update the keycol codes of failed products are converted to ids and added
        // to the caller's set.
        if (!updateParam.getIsAllUpdate() && failKeycolIds != null) {
            DynamicObjectCollection keycolObjs = getKeycolObjs(context.getFailProductKeycols(), "id");
            failKeycolIds.addAll(DynamicObjectHelper.getIdSet(keycolObjs, "id"));
        }
        // 更新维度100%，其它5%
        String process = "1".equals(updateParam.getOpMode()) ? "100" : "5";
        // Final progress replaces the per-action values.
        logProgress(updateParam.getPageId(), "progress", process);
    }

    /**
     * Only the first update bill id is passed along.
     */
    private static JSONObject getUpdateJs(UpdateParam updateParam) {
        JSONObject param = new JSONObject();
        param.accumulate("updatebillid", updateParam.getUpdateBillIds().get(0));
        param.accumulate("srccosttype", updateParam.getSrcCostTypeId());
        param.accumulate("tarcosttype", updateParam.getTarCostTypeId());
        param.accumulate("isallupdate", updateParam.getIsAllUpdate());
        param.accumulate("keycolids", updateParam.getKeyColIds());
        param.accumulate("effecttime", updateParam.getEffectTime());
        param.accumulate("checkitemids", updateParam.getCheckItemIds());
        // 物料标准价目表
        param.accumulate("purOuts", updateParam.getPurOutIds());
        // 自制资源更新
        param.accumulate("resourceRates", updateParam.getResourceRateIds());
        // 外协资源更新
        param.accumulate("resourceOuts", updateParam.getResourceOutIds());
        return param;
    }

    /**
     * 记录校验进度
     */
    private static void logProgress(String pageId, String cacheKey, String progress) {
        // The page reads progress from its cache under the same page id and key.
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(cacheKey, progress);
    }

    /**
     * 获取校验不通过的项
     *
     * @param updateParam 核算参数
     * @return 不通过的数量
     */
    public static int getNoPassCheckItem(UpdateParam updateParam, boolean isCurLevel, boolean isAllFail) {
        // Failing results (checkresult 2) for the source cost type and task.
        QFilter filter = new QFilter("costtype", "=", updateParam.getSrcCostTypeId());
        filter.and("calctaskrecord", "=", updateParam.getTaskId());
        // 不通过
        filter.and("checkresult", "=", String.valueOf(2));
        // One specific check item is excluded when checking the current level without all failing.
        if (isCurLevel && !isAllFail) {
            filter.and("checkitem", "!=", Long.valueOf(1513865504593529856L));
        }
        // Counts failing result rows, not distinct check items.
        DynamicObjectCollection checkItems = QueryServiceHelper.query("cad_calccheckresult", "checkitem", new QFilter[] {filter});
        return checkItems.size();
    }

    /**
     * 获取启用的校验项
     *
     * @return 校验项ID
     */
    public static Set<Long> getCheckItemIds() {
        // Enabled entries of check tasks for the cost update confirmation task type in the
        // application sca.
        QFilter[] filters = {new QFilter("caltype", "=", "cad_costupdatenew"),
            new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenable", "=", true)};
        DynamicObjectCollection checkTasks =
            QueryServiceHelper.query("cad_checktask", "entryentity.checkitem AS checkitem", filters);
        // The set removes items listed in more than one task.
        Set<Long> ids = new HashSet<>(checkTasks.size());
        checkTasks.forEach(p -> ids.add(p.getLong("checkitem")));
        return ids;
    }

    /**
     * 初始化成本更新确认单 物料成本结果
     */
    public static Set<Long> initEstablishedBill(DynamicObject updateBill, DynamicObject establishedBill) {
        // Fills the confirmation bill in memory; saving it is left to the caller.
        long time = System.currentTimeMillis();
        // Related dimensions, keyed by keycol id, drive the material cost tab.
        Map<Long, String> relatedKeyColMap = CostUpdateHelper.getRelatedKeyCols(updateBill);
        logger.info("初始化确认单获取keycolid(ms)：" + (System.currentTimeMillis() - time));
        time = System.currentTimeMillis();
        String number = CodeRuleServiceHelper.getNumber("cad_costupdateestablished", establishedBill, null);
        // Falls back to a fixed text when the code rule returns no number.
        if (CadEmptyUtils.isEmpty(number)) {
            number = "no-code_rule-settings";
        }
        logger.info("初始化确认单单据编号(ms)：" + (System.currentTimeMillis() - time));
        establishedBill.set("billno", number);
        // 源成本类型
        establishedBill.set("srccosttype", updateBill.get("srccosttype"));
        // 目标成本类型
        establishedBill.set("targetcosttype", updateBill.get("targetcosttype"));
        // 附加目标成本类型
        establishedBill.set("attachtargetcosttype", updateBill.get("attachtargetcosttype"));
        // Currency comes from the source cost type, not from the update bill.
        DynamicObject srcCostType = CostTypeHelper.getCostType(updateBill.getLong("srccosttype.id"), null);
        establishedBill
            .set("currency", BusinessDataServiceHelper.loadSingle(srcCostType.getLong("currency.id"), "bd_currency"));
        // 生效期间信息赋值
        establishedBill.set("effectperiod", updateBill.get("period"));
        MaterialCostProcessor matCostProcessor = new MaterialCostProcessor();
        time = System.currentTimeMillis();
        // Dimension ids covered by the material cost tab, returned to the caller.
        Set<Long> keyColIds = matCostProcessor.genCostInfo(updateBill, establishedBill, relatedKeyColMap);
        logger.info("初始化确认单物料成本信息页签(ms)：{}", System.currentTimeMillis() - time);
        // For target cost type type 0 the storage and production tabs are also built.
        if (updateBill.getLong("targetcosttype.type") == 0) {
            StorCostProcessor storCostProcessor = new StorCostProcessor();
            storCostProcessor.genStorageCostInfo(updateBill, establishedBill);
            ProdCostProcessor prodCostProcessor = new ProdCostProcessor();
            prodCostProcessor.genProCostInfo(updateBill, establishedBill);
        }
        return keyColIds;
    }

    /**
     * 重新核算在制品
     *
     * @param updateBillId
     * @param isFirst true-初始化，false非初始化
     */
    public static void doWipCalc(Long updateBillId, Boolean isFirst) {
        // Builds a confirmation bill in memory only to get its product entries, then recalculates
        // work in process for them.
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updateBillId, "cad_costupdatenew");
        DynamicObject establishedBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
        // The returned dimension ids are not needed here.
        CostUpdateEstablishedHelper.initEstablishedBill(updateBill, establishedBill);
        DynamicObjectCollection productEntrys = establishedBill.getDynamicObjectCollection("productentry");
        // 调用核算项目的服务方法，在制品重新卷算
        CostUpdateWipCalServiceHelper costUpdateWipCalServiceHelper =
            new CostUpdateWipCalServiceHelper(updateBill, productEntrys, isFirst);
        costUpdateWipCalServiceHelper.doCalc();
    }

    /**
     * Router and resource entities carry no keycolid, so an empty set is returned for them.
     */
    private static Set<Long> getKeyColIds(String entityName, DynamicObject[] fromObjs) {
        Set<Long> keyColIds = new HashSet<>(fromObjs.length);
        if ("cad_routersetting".equals(entityName) || "cad_resourcerate".equals(entityName)
            || "cad_resourceout".equals(entityName)) {
            return keyColIds;
        }
        for (DynamicObject fromObj : fromObjs) {
            // Collects dimension ids used to look up existing dates in the target cost type.
            keyColIds.add(fromObj.getLong("keycolid.id"));
        }
        return keyColIds;
    }

    /**
     * 检测维度和核算参数中的维度信息
     *
     * @param keyColIds 维度主键
     * @return 提示信息，无问题时为null
     */
    public static String checkDimension(Long costTypeId, Set<Long> keyColIds) {
        // No dimensions means nothing to check.
        if (CadEmptyUtils.isEmpty(keyColIds)) {
            return null;
        }
        QFilter[] filters = {new QFilter("id", "in", keyColIds)};
        // Aliases give the columns the same names as the keyCols array, so one loop can read them.
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
            "material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot", filters);
        Map<Long, String> matKeyCols = new HashMap<>(dyKeyCols.size());
        StringBuilder sg = new StringBuilder();
        // For each dimension, lists the names of its set fields. Example: material version and lot
        // set give "mversion,lot".
        for (DynamicObject dyKeyCol : dyKeyCols) {
            sg.setLength(0);
            for (String keyCol : keyCols) {
                switch (keyCol) {
                    case "mversion":
                    case "assist":
                    case "project":
                    case "tracknumber":
                    case "configuredcode":
                        // Id-valued dimensions count as set when non-empty.
                        if (!CadEmptyUtils.isEmpty(dyKeyCol.getLong(keyCol))) {
                            sg.append(",");
                            sg.append(keyCol);
                        }
                        break;
                    case "lot":
                        // The lot is a string and counts as set when non-empty.
                        if (!CadEmptyUtils.isEmpty(dyKeyCol.getString(keyCol))) {
                            sg.append(",");
                            sg.append(keyCol);
                        }
                        break;
                }
            }
            // Keyed by material, so a later dimension of the same material replaces an earlier
            // one.
            if (sg.length() > 0) {
                matKeyCols.put(dyKeyCol.getLong("material"), sg.substring(1));
            }
        }
        logger.info(String.format("核算维度校验成本类型：%s，参数：%s", costTypeId, matKeyCols));
        if (CadEmptyUtils.isEmpty(matKeyCols)) {
            return null;
        }
        // Passes the source cost type and the material to field-list map to the remote check.
        Object[] params = new Object[] {costTypeId, matKeyCols};
        try {
            // The remote service returns ids of materials whose dimensions are missing from the
            // calculation dimensions.
            Object result =
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService", "checkCaldimensioncols", params);
            Set<Long> matIds = (Set<Long>)result;
            if (CadEmptyUtils.isEmpty(matIds)) {
                return null;
            }
            filters = new QFilter[] {new QFilter("id", "in", matIds)};
            DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "number,name", filters);
            sg.setLength(0);
            // Builds "、[number/name]" per material; the leading separator is removed when
            // formatting.
            for (DynamicObject material : materials) {
                sg.append("、[");
                sg.append(material.getString("number"));
                sg.append("/");
                sg.append(material.getString("name"));
                sg.append("]");
            }
            if (sg.length() <= 0) {
                return null;
            }
            return String.format(
                ResManager.loadKDString("物料%s的维度在核算维度中不包含，请检查，更新中止。", "CostUpdateEstablishedHelper_4",
                    "macc-cad-business", new Object[0]),
                sg.substring(1));
        } catch (Exception ex) {
            // Any failure of the remote call becomes a message that stops the update instead of an
            // exception.
            logger.info(String.format("调用核算维度检查失败。%s", ex.getMessage()));
            return String
                .format(ResManager.loadKDString("调用核算维度检查接口失败，更新中止，%s。", "CostUpdateEstablishedHelper_8", "macc-cad-business", new Object[0]),
                    ex.getMessage());
        }
    }

    /**
     * 更新ID和当前单据ID
     *
     * @param updateBillId 当前单据
     * @param establishedBillId 要关联的确认单
     */
    public static void updateId(Long updateBillId, Long establishedBillId) {
        // Links a cost update bill to a confirmation bill through its updatebillid field.
        QFilter[] filters = {new QFilter("id", "=", updateBillId)};
        DynamicObject[] updateBills =
            BusinessDataServiceHelper.load("cad_costupdatenew", "updatebillid", filters);
        // An unknown update bill is ignored.
        if (CadEmptyUtils.isEmpty(updateBills)) {
            return;
        }
        DynamicObject updateBill = updateBills[0];
        // 如果入参为空，需要删除原来的，然后再保存
        if (establishedBillId == 0L) {
            // When the new id is 0, the previously linked confirmation bill is deleted before the
            // link is cleared.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_costupdateestablished"),
                new Long[] {updateBill.getLong("updatebillid")});
        }
        // Stores the new link, or 0 after deletion.
        updateBill.set("updatebillid", establishedBillId);
        SaveServiceHelper.update(updateBill);
    }

    /**
     * 获取更新方式
     *
     * @param updateBillId 成本更新单
     * @return item1：跟踪号；item2：配置号
     */
    public static Tuple<Boolean, Boolean> getUpdateWay(Long updateBillId) {
        // 是否存在跟踪号更新、是否存在配置号
        Boolean isTrackUpdate = false, isConfigured = false;
        // item1 marks a track-number update and item2 a configured-code update.
        QFilter[] filters = {new QFilter("id", "=", updateBillId)};
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("cad_costupdatenew",
            "id,billno,srccosttype,sourcepage,entryentity.tracknumber,entryentity.configuredcode,isquickupdate", filters);
        String sourcePage = bill.getString("sourcepage");
        boolean isquickupdate = bill.getBoolean("isquickupdate");
        // Batch price changes and quick updates keep both flags false.
        if (!"batmodifyprice".equals(sourcePage) && !isquickupdate) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // An entry with a track number or a configured code makes this a track update.
                if (!CadEmptyUtils.isEmpty(entry.getLong("tracknumber.id"))
                    || !CadEmptyUtils.isEmpty(entry.getLong("configuredcode.id"))) {
                    isTrackUpdate = true;
                }
                if (!CadEmptyUtils.isEmpty(entry.getLong("configuredcode.id"))) {
                    isConfigured = true;
                }
            }
            // 存在跟踪号，忽略配置号
            if (Boolean.TRUE.equals(isTrackUpdate)) {
                // Track mode takes precedence, so the configured flag is cleared.
                isConfigured = false;
            }
        }
        logger.info(String.format("更新申请单%s，sourcePage = %s,isquickupdate=%s,跟踪号更新=%s，配置号更新=%s", bill.getString("billno"),
            sourcePage, isquickupdate, isTrackUpdate, isConfigured));
        return new Tuple<>(isTrackUpdate, isConfigured);
    }

    /**
     * 获取物料标准价目表、自制资源费用、外协资源费用的ID
     */
    public static Map<String, Set<Long>> getPriceIds(Long costTypeId, Tuple<Boolean, Boolean> updateWay,
        Long calcRecordId, Map<Long, String> relatedKeyColMap) {
        // Returns three id sets keyed resourceRates, resourceOuts and purOuts; all stay empty in
        // track mode.
        Map<String, Set<Long>> results = new HashMap<>(16);
        // 自制资源费用
        Set<Long> resourceRates = new HashSet<>(16);
        // 外协资源费用
        Set<Long> resourceOuts = new HashSet<>(16);
        // 物料标准价目表
        Set<Long> purOuts = new HashSet<>(16);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        // A bill without a calculation record matches record 0.
        filter.and("calcrecord", "=", CadEmptyUtils.isEmpty(calcRecordId) ? Long.valueOf("0") : calcRecordId);
        // An empty map leaves the query open to every dimension.
        if (relatedKeyColMap.size() != 0) {
            filter.and("keycolid", "in", relatedKeyColMap.keySet());
        }
        // 非被引用物料、顶层
        filter.and("ismaindata", "=", 1);
        filter.and("isleaf", "=", "0");
        // Prices are read from the simulation result only when no track update applies.
        if (Boolean.FALSE.equals(updateWay.item1)) {
            // 不更新的物料本次不取物料标准价目表
            if (Boolean.FALSE.equals(updateWay.item2)) {
                // Dimensions marked as not calculated downward contribute no prices.
                Set<Long> notDownKeyColIds = getOutKeyColIds(costTypeId, null);
                if (!CadEmptyUtils.isEmpty(notDownKeyColIds)) {
                    filter.and("keycolid", "not in", notDownKeyColIds);
                }
            }
            // 外购、委外
            filter.and("entryentity.datatype", "in", Arrays.asList("2", "3"));
            logger.info(String.format("根据模拟表取价目表的条件：%s", filter));
            DynamicObjectCollection calcSimulations = QueryServiceHelper.query("cad_calcsimulationresult",
                "entryentity.resourcetype resourcetype,entryentity.priceid priceid", new QFilter[] {filter});

            // Price ids of 0 are skipped.
            for (DynamicObject calcSimulation : calcSimulations) {
                Long priceId = calcSimulation.getLong("priceid");
                if (!CadEmptyUtils.isEmpty(priceId)) {
                    String resourceType = calcSimulation.getString("resourcetype");
                    // Resource type 1 goes to resource rates and 2 to outsourced resources.
                    if ("1".equals(resourceType)) {
                        resourceRates.add(priceId);
                    } else if ("2".equals(resourceType)) {
                        resourceOuts.add(priceId);
                    }
                    // Every non-zero price id, resource or not, is also kept in purOuts.
                    purOuts.add(priceId);
                }
            }
        }
        logger.info(String.format("根据模拟表取价目表自制资源：%s", resourceRates));
        results.put("resourceRates", resourceRates);
        logger.info(String.format("根据模拟表取价目表外协资源：%s", resourceOuts));
        results.put("resourceOuts", resourceOuts);
        logger.info(String.format("根据模拟表取价目表外购、委外：%s，数据大小=%s", purOuts, purOuts.size()));
        results.put("purOuts", purOuts);
        return results;
    }

    /**
     * 按物料标准价目表卷算
     */
    public static void doCalcByPurPrices(String entityName, List<Long> ids) {
        // No ids means no calculation.
        if (CadEmptyUtils.isEmpty(ids)) {
            logger.info("无相应的物料标准价目表的ID需要快速更新" + entityName);
            return;
        }
        QFilter[] filters = {new QFilter("id", "in", ids)};
        // The cost type comes from one of the given ids.
        DynamicObject purPrices = QueryServiceHelper.queryOne(entityName, "costtype", filters);
        if (purPrices == null) {
            return;
        }
        Long costTypeId = purPrices.getLong("costtype");
        try {
            StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
            standCostCalculateService.calculateForPurMaterial(costTypeId, ids, TimeServiceHelper.now(), entityName);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller continues.
            logger.error(e);
            logger.info("调用物料标准价目表卷算接口失败" + entityName);
        }
    }

    /**
     * 获取不做下层核算的维度
     * 
     * @param costTypeId 源成本类型
     * @param keyColIds
     * @return
     */
    public static Set<Long> getOutKeyColIds(Long costTypeId, Set<Long> keyColIds) {
        // Picks the BOM source from the enabled rule setting first in default-descending order.
        Set<Long> result = new HashSet<>(16);
        QFilter[] filters =
            {new QFilter("costtype", "=", costTypeId), new QFilter("enable", "=", true)};
        DynamicObjectCollection bomRuleSettings =
            QueryServiceHelper.query("cad_bomrulesetting", "srcbom", filters, "default desc");
        // Without any rule, cost BOM settings decide.
        if (CadEmptyUtils.isEmpty(bomRuleSettings)) {
            return getOutKeyColIdsByCostBom(costTypeId, keyColIds);
        }
        DynamicObject bomRuleSetting = bomRuleSettings.get(0);
        String srcBom = bomRuleSetting.getString("srcbom");
        // Cost BOM and manufacturing BOM have their own lookups; other sources give an empty set.
        if ("cad_costbom".equals(srcBom)) {
            return getOutKeyColIdsByCostBom(costTypeId, keyColIds);
        } else if ("pdm_mftbom".equals(srcBom)) {
            // 按成本类型对应的生产组织取物料生产信息
            return getOutKeyColIdsByMftBom(costTypeId, keyColIds);
        }
        // 其它BOM来源不处理
        return result;
    }

    /**
     * Dimensions of audited, enabled cost BOM settings flagged as not calculated downward.
     */
    private static Set<Long> getOutKeyColIdsByCostBom(Long costTypeId, Set<Long> keyColIds) {
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", costTypeId));
        // 父项物料状态、启用
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        // 不做下层核算
        filters.add(new QFilter("isdowncalc", "=", false));
        // A null or empty keyColIds queries the whole cost type.
        if (!CadEmptyUtils.isEmpty(keyColIds)) {
            filters.add(new QFilter("keycolid", "in", keyColIds));
        }

        Set<Long> notDownKeyColIds = new HashSet<>(1);
        DynamicObjectCollection bomSettings =
            QueryServiceHelper.query("cad_bomsetting", "keycolid", filters.toArray(new QFilter[] {}));
        bomSettings.forEach(p -> notDownKeyColIds.add(p.getLong("keycolid")));
        return notDownKeyColIds;
    }

    private static Set<Long> getOutKeyColIdsByMftBom(Long costTypeId, Set<Long> keyColIds) {
        Set<Long> result = new HashSet<>(16);
        // Unlike the cost BOM lookup, an empty input returns an empty set.
        if (CadEmptyUtils.isEmpty(keyColIds)) {
            return result;
        }
        // Production organisations whose manufacturing info is read.
        Set<Long> productOrgs =
            StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, TimeServiceHelper.now());
        // 物料:维度
        QFilter[] filters = {new QFilter("id", "in", keyColIds)};
        DynamicObjectCollection keyCols = QueryServiceHelper.query("cad_keycol", "id,material", filters);
        // Groups dimension ids by material.
        Map<Long, List<Long>> keyColMats = new HashMap<>(16);
        for (DynamicObject keyCol : keyCols) {
            Long matId = keyCol.getLong("material");
            // Reuses the material's list when present, else starts a new one.
            List<Long> colIds = keyColMats.get(matId);
            if (CadEmptyUtils.isEmpty(colIds)) {
                colIds = new ArrayList<>(1);
            }
            colIds.add(keyCol.getLong("id"));
            keyColMats.put(matId, colIds);
        }
        if (CadEmptyUtils.isEmpty(keyColMats)) {
            return result;
        }
        // Material ids looked up in the manufacturing info.
        Set<Long> allMatIds = keyColMats.keySet();
        // 物料生产信息
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs),
            "bd_materialmftinfo");
        QFilter matInfoFilter = new QFilter("masterid", "in", allMatIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Only audited and enabled manufacturing info counts.
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // 已审核且启用的物料生产信息
        List<Long> matIds = new ArrayList<>(16);
        DynamicObjectCollection matInfos = QueryServiceHelper.query("bd_materialmftinfo", "masterid,materialattr",
            new QFilter[] {orgFilter, matInfoFilter, statusFilter, enableFilter});

        // Each info row marks its material as having manufacturing info.
        for (DynamicObject matInfo : matInfos) {
            Long matId = matInfo.getLong("masterid");
            matIds.add(matId);
            String matAttr = matInfo.getString("materialattr");
            // For material attribute 10040, all dimensions of that material are excluded.
            if ("10040".equals(matAttr) && allMatIds.contains(matId)) {
                result.addAll(keyColMats.get(matId));
            }
        }
        // 查不到生产信息的物料不更新
        for (Entry<Long, List<Long>> entry : keyColMats.entrySet()) {
            Long allMatId = entry.getKey();
            List<Long> value = entry.getValue();
            // Materials with no matching manufacturing info are excluded. Example: M1 with
            // attribute 10040, M2 with another attribute and M3 without info exclude the
            // dimensions of M1 and M3.
            if (!matIds.contains(allMatId)) {
                result.addAll(value);
            }
        }
        return result;
    }

    /**
     * 更新的维度是否存在跟踪号或配置号
     */
    public static boolean isTrackUpdate(Set<Long> keyColIds) {
        // False for an empty or null set.
        boolean isTrack = false;
        if (!CadEmptyUtils.isEmpty(keyColIds)) {
            // A dimension qualifies when its track number or configured code is greater than 0.
            QFilter[] filters = {new QFilter("id", "in", keyColIds),
                new QFilter("tracknumber", ">", 0L).or("configuredcode", ">", 0L)};
            isTrack = QueryServiceHelper.exists("cad_keycol", filters);
        }
        return isTrack;
    }

    /**
     * Flushes the shared list once it holds more than 5000 rows and clears it for the caller to
     * refill.
     */
    private static void savePartDatas(DBRoute route, String insertSql, List<Object[]> params) {
        if (params.size() > 5000) {
            long startTimeTmp = System.currentTimeMillis();
            DB.executeBatch(route, insertSql, params);
            logger.info("生效结果表头t_cad_calceffectiveresult数据处理分批，耗时(ms)：" + (System.currentTimeMillis() - startTimeTmp));
            params.clear();
        }
    }

    /**
     * Same threshold flush for entry rows, under a sharding hint on the target cost type.
     */
    private static void savePartEntryDatas(DBRoute route, String insertSql, List<Object[]> params, Long tarCostTypeId) {
        if (params.size() > 5000) {
            long startTimeTmp = System.currentTimeMillis();
            try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_calceffectiveresult",
                new HintCondition("fcosttypeid", "=", tarCostTypeId))) {
                DB.executeBatch(route, insertSql, params);
            }
            logger.info("生效结果表头t_cad_calceffectrsentry数据处理分批，耗时(ms)：" + (System.currentTimeMillis() - startTimeTmp));
            params.clear();
        }
    }

    /**
     * Same threshold flush for track result updates.
     */
    private static void saveTrackPartDatas(DBRoute route, String sql, List<Object[]> params) {
        if (params.size() > 5000) {
            long startTimeTmp = System.currentTimeMillis();
            DB.executeBatch(route, sql, params);
            logger.info("跟踪号卷算结果表t_cad_trackcalcresut数据处理分批，耗时(ms)：" + (System.currentTimeMillis() - startTimeTmp));
            params.clear();
        }
    }

    /**
     * @param keycols 维度编码
     * @param fields 获取值
     * @return 维度数据
     */
    public static DynamicObjectCollection getKeycolObjs(Set<String> keycols, String fields) {
        // Looks up dimensions by keycol code and returns the requested fields.
        QFilter filter = new QFilter("keycol", "in", keycols);
        DynamicObjectCollection keyCols = QueryServiceHelper.query("cad_keycol", fields, new QFilter[] {filter});
        return keyCols;
    }

}
