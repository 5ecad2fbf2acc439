/*
 * Base for settlement tasks: it stores the context passed to setContext so subclasses can read it
 * in doExecute, reports no source pages by default, and builds results through CalcSettleHelper
 * with a status, a remark and a remark tag.
 */
package kd.macc.cad.business.settle;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

public abstract class AbstractSettleTask implements ICalcSettleTask {
	
	protected static final Log logger = LogFactory.getLog(AbstractSettleTask.class);
	
	/**
	 * Public and null until setContext runs, so subclass code that reads it must run after the
	 * caller has passed the context in.
	 */
	public CalcSettleContext context;
	

	@Override
	public void setContext(CalcSettleContext context) {
		this.context = context;
	}
	
	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		return null;
	}
	
	protected CalcSettleResult getCalcSettleResult(String status,String remark,String remarkTag) {
		
		return CalcSettleHelper.getCalcSettleResult(status, remark, remarkTag);
		
	}

	
}
