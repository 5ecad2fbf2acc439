package kd.macc.cad.business.settle;

/**
 * 成本核算-引用执行任务接口
 *
 */
public interface ICalcSettleRefTask {
	
	String doExecute(String paramData);

	String getSourcePageParam(String paramData);

	/**
	 * 获取进度值
	 * 
	 * @return 进度
	 */
	default int getProgress() {
		// Stays 0 unless an implementation overrides it.
		return 0;
	}

	/**
	 * 是否启用进度
	 * 
	 * @return 是否
	 */
	default boolean enableProgress() {
		// Progress is off unless overridden.
		return false;
	}
}
