/*
 * Shared helpers for settlement: turning an exception into a user message plus a detail text with
 * stack trace, building a CalcSettleResult from a status and remarks, and collecting enabled
 * check-item ids for an app and calculation type from cached check-task data.
 */
package kd.macc.cad.business.settle.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcSettleHelper {

	/**
	 * 获取异常信息
	 * @param ex
	 * @return 提示信息及异常详情
	 */
	public static Tuple2<String, String> getExceptionErrorInfo(Exception ex) {
		// Default message; it is replaced only by the non-empty message of a KDBizException, found
		// either as the exception itself or among the first causes of an AlgoException.
		String errormsg = ResManager.loadKDString("任务执行出现异常。", "CalcSettleHelper_0",
				"macc-cad-business", new Object[] {});
		String errInfo = wrapExceptionErrorInfo(ex);
		if (ex instanceof KDBizException) {
			if (!StringUtils.isEmpty(ex.getMessage())) {
				errormsg = ex.getMessage();
			}
		} else if (ex instanceof AlgoException) {
			// Examines at most six causes: i starts at 5 and the loop breaks when --i drops below
			// 0, that is on the sixth cause; it stops earlier at the first KDBizException, and the
			// cause it stopped on is the one checked below.
			int i = 5;
			Throwable th = ex;
			while (th.getCause() != null) {
				th = th.getCause();
				if (th instanceof KDBizException || --i < 0) {
					break;
				}
			}
			if (th instanceof KDBizException) {
				if (!StringUtils.isEmpty(th.getMessage())) {
					errormsg = th.getMessage();
				}
			}
		}
		return new Tuple2<>(errormsg, errInfo);
	}

	private static String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		// The first line of the detail is the cause's message when there is a cause, otherwise the
		// exception's own localized message or an empty string; the full stack trace follows it.
		String errormsg = ex.getCause() == null ?
				(ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage()) : ex.getCause().getMessage();
		erroStr.append(errormsg).append("\n");
		erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
		return erroStr.toString();
	}
    
    
    /**
     * 设置返回结果
     * @param status
     * @param remark
     * @param remarkTag
     * @return 返回结果
     */
    public static CalcSettleResult getCalcSettleResult(String status,String remark,String remarkTag) {
    	CalcSettleResult result = new CalcSettleResult();
		result.setStatus(status);
		result.setRemark(remark);
		result.setRemarkTag(remarkTag);
		return result;
		
	}
    
    /**
     * 根据业务场景获取校验项主键集合
     * @param caltype 计算类型
     * @param appnum 应用编码
     * @return 校验项主键集合
     */
    public static List<Long> getCheckitemIds(String caltype,String appnum) {
    	
    	List<Long> checkItemIds = new ArrayList<Long>(10);
    	
    	QFilter filter = new QFilter("appnum", "=", appnum);
    	filter.and(new QFilter("caltype", "=", caltype));
        Map<Object, DynamicObject> tasksMap = BusinessDataServiceHelper.loadFromCache("cad_checktask", 
        		"entryentity.seq,entryentity.checkitem,entryentity.isenable,entryentity.level", filter.toArray(), null);
    	
    	// Disabled entries and tasks without entries are skipped; the ids keep map iteration and
    	// entry order, and an id that appears in more than one task is added each time.
    	for (Map.Entry<Object, DynamicObject> task : tasksMap.entrySet()) {
			DynamicObject value = task.getValue();
			DynamicObjectCollection taskEntryEntity = value.getDynamicObjectCollection("entryentity");
			if(CadEmptyUtils.isEmpty(taskEntryEntity)) {
				continue;
			}
			for (DynamicObject taskEntry : taskEntryEntity) {
				if(!taskEntry.getBoolean("isenable")) {
					continue;
				}
				checkItemIds.add(taskEntry.getLong("checkitem.id"));
			}
		}
    	
		return checkItemIds;
	}
}
