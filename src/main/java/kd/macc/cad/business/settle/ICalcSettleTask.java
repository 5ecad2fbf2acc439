/*
 * Contract a settlement task meets: the caller sets the context, runs doExecute, may pass the
 * result through doAfterExecute and may poll getProgress. The defaults return the result
 * unchanged, progress 0 and progress disabled.
 */
package kd.macc.cad.business.settle;

import java.util.List;

import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * 核算计算接口
 *
 */
public interface ICalcSettleTask {

	void setContext(CalcSettleContext context);

	/**
	 * 调度执行逻辑
	 *
	 * @return 状态及结果信息
	 */
	CalcSettleResult doExecute();

	/**
	 * 调度执行后其他操作
	 */
	default CalcSettleResult doAfterExecute(CalcSettleResult result) {
		return result;
	}

	/**
	 * 成本核算来源单据参数
	 *
	 * @return 来源单据参数
	 */
	List<SettleJumpPage> getSourcePageParam();

	/**
	 * 获取进度值
	 * 
	 * @return 进度
	 */
	default int getProgress() {
		return 0;
	}

	/**
	 * 是否启用进度
	 * 
	 * @return 是否
	 */
	default boolean enableProgress() {
		return false;
	}

}
