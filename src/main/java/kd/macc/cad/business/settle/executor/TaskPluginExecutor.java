/*
 * Runs a task whose work is done by a plugin class named in the task's "plugin" column. execute
 * loads and instantiates the class, then takes one of two paths. A plugin that implements
 * ICalcSettleTask is called directly; any other class is driven by reflection through public
 * doExecute(String), getSourcePageParam(String) and enableProgress(), exchanging the context and
 * result as JSON text. On both paths, a task flagged "mannulconfirm" returns a confirm status with
 * jump pages instead of running, and a plugin that enables progress is registered with the shared
 * TaskProgressRunable poller, which startTaskExecute starts once. Exceptions become failed
 * results, and business exception messages are shown as they are.
 */
package kd.macc.cad.business.settle.executor;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.ICalcSettleTask;
import kd.macc.cad.business.settle.TaskProgressRunable;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.business.settle.model.TaskExecuteDto;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 插件任务执行器
 */
public class TaskPluginExecutor {

    private static final Log logger = LogFactory.getLog(TaskPluginExecutor.class);


    /**
     * 通过获取-插件 的方式执行任务插件
     *
     * @param taskId
     * @param taskDyn
     * @param context
     * @return
     */
    public static CalcSettleResult execute(Long taskId, DynamicObject taskDyn, CalcSettleContext context) {
        String plugin = taskDyn.getString("plugin");
        Class<?> pluginClass = null;
        try {
            // The column must hold a fully qualified class name; a class that cannot be found is
            // logged and reported below as a configuration failure.
            pluginClass = Class.forName(plugin);
        } catch (ClassNotFoundException e) {
            logger.error("任务发起执行-转换插件类失败：{},{}", plugin, e.getMessage());
        }
        if (pluginClass == null) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("获取类的实例失败。请确认类配置是否正确。", "TaskPluginExecutor_0", "macc-cad-business", new Object[0]), null);
        }
        Object pluginIns = null;
        try {
            // newInstance needs an accessible no-argument constructor; any failure, including one
            // thrown by the constructor, is logged and leaves pluginIns null.
            pluginIns = pluginClass.newInstance();
        } catch (Exception e) {
            logger.error("任务发起执行-获取插件类实例失败：{},{}", pluginClass.toString(), e.getMessage());
        }
        if (pluginIns == null) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("插件类的实例化失败。", "TaskPluginExecutor_1", "macc-cad-business", new Object[0]), null);
        }
        //非ICalcSettleTask的插件，通过反射调用doExecute方法
        try {
            // The catch below covers both paths, including reflective calls whose failures
            // refTaskExecute does not handle itself, so every exception from here ends as a failed
            // result.
            if (pluginIns instanceof ICalcSettleTask) {
                return maccTaskExecute(pluginIns, context, taskDyn, taskId);
            } else {
                return refTaskExecute(pluginClass, pluginIns, context, taskDyn, taskId);
            }
        } catch (Exception e) {
            String kdBizMsg = getKDBizExeception(e);
            // For a business exception the user sees its own message and the detail is empty;
            // otherwise the message is the raw exception text and the detail is the second element
            // of getExceptionErrorInfo.
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), String.format(ResManager.loadKDString("任务执行异常：%s", "TaskPluginExecutor_2", "macc-cad-business", new Object[0]), kdBizMsg != null ? kdBizMsg : e.getMessage()), kdBizMsg != null ? "" : CalcSettleHelper.getExceptionErrorInfo(e).t2);
        }
    }


    /**
     * Returns the message of a KDBizException that was thrown directly or wrapped one level inside
     * the InvocationTargetException that Method.invoke raises; any other exception gives null.
     */
    private static String getKDBizExeception(Exception e) {
        if (e instanceof KDBizException) {
            return e.getMessage();

        } else if (e instanceof InvocationTargetException) {
            InvocationTargetException te = (InvocationTargetException) e;
            if (te.getTargetException() instanceof KDBizException) {
                return te.getTargetException().getMessage();
            }

        }
        return null;
    }

    /**
     * maccTaskExecute
     *
     * @param pluginIns
     * @param context
     * @param taskDyn
     * @param taskId
     * @return
     */

    private static CalcSettleResult maccTaskExecute(Object pluginIns, CalcSettleContext context, DynamicObject taskDyn, Long taskId) {
        ICalcSettleTask taskPlugin = (ICalcSettleTask) pluginIns;
        // The plugin receives the context before either getSourcePageParam or doExecute is called.
        taskPlugin.setContext(context);
        boolean mannulconfirm = taskDyn.getBoolean("mannulconfirm");
        // When manual confirmation is required, doExecute is not called; the result carries
        // confirm=false, the confirm status and the plugin's source jump pages.
        if (mannulconfirm) {
            CalcSettleResult result = new CalcSettleResult();
            result.setConfirm(false);
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
            result.setJumpPages(taskPlugin.getSourcePageParam());
            return result;
        }
        TaskExecuteDto taskExecuteDto = null;
        // Registration happens before doExecute so the poller can track the task while it runs.
        if (taskPlugin.enableProgress()) {
            taskExecuteDto = new TaskExecuteDto();
            taskExecuteDto.setTaskId(taskId);
            taskExecuteDto.setTaskPlugin(taskPlugin);
            //执行前，把任务加入轮询
            TaskProgressRunable.getInstance().addTaskDto(taskExecuteDto);
            startTaskExecute();
        }
        try {
            CalcSettleResult result = taskPlugin.doExecute();
            // doAfterExecute receives the raw result, and its return value is what the caller
            // gets, so the plugin can replace status or message there.
            return taskPlugin.doAfterExecute(result);
        } catch (Exception e) {
            logger.error("插件执行报错", e);
            String errorMsg = ResManager.loadKDString("插件执行报错。","TaskPluginExecutor_3", "macc-cad-business",new Object[0]);
            String kdBizMsg = getKDBizExeception(e);
            if (kdBizMsg != null) {
                errorMsg = kdBizMsg;
            }
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), errorMsg, kdBizMsg != null ? "" : CalcSettleHelper.getExceptionErrorInfo(e).t2);
        } finally {
            // Marks the progress entry stopped whether doExecute returned or threw; the entry is
            // not removed here.
            if (taskExecuteDto != null) {
                taskExecuteDto.setStop(true);
            }
        }
    }

    /**
     * 启动任务进度轮询线程
     */
    public static synchronized void startTaskExecute() {
        //开始轮询任务进度
        if (!TaskProgressRunable.getInstance().taskProgressThreadRun.get()) {
            // The method is synchronized, so two concurrent tasks cannot both see the flag as
            // false and start two poller threads; the flag is set before submission, and nothing
            // here sets it back.
            TaskProgressRunable.getInstance().taskProgressThreadRun.set(true);
            ThreadHelper.execute(TaskProgressRunable.getInstance(), TaskType.CAD_SETTLE_PROCESS);
        }
    }

    /**
     * refTaskExecute
     *
     * @param pluginClass
     * @param pluginIns
     * @param context
     * @param taskDyn
     * @param taskId
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    private static CalcSettleResult refTaskExecute(Class<?> pluginClass, Object pluginIns, CalcSettleContext context, DynamicObject taskDyn, Long taskId) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method doExecuteMf = null;
        Method getSourcePageParamMf = null;
        Method enableProgressMf = null;
        try {
            // getMethod finds only public methods with these exact signatures, inherited ones
            // included; if any of the three is missing, the task fails here before the confirm
            // check.
            doExecuteMf = pluginClass.getMethod("doExecute", String.class);
            getSourcePageParamMf = pluginClass.getMethod("getSourcePageParam", String.class);
            enableProgressMf = pluginClass.getMethod("enableProgress");
        } catch (Exception e) {
            logger.error("获取反射方法报错", e);
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), String.format(ResManager.loadKDString("反射获取方法报错：%s", "TaskPluginExecutor_4", "macc-cad-business", new Object[0]), e.getMessage()), null);
        }

        //校验前人工确认
        boolean mannulconfirm = taskDyn.getBoolean("mannulconfirm");
        if (mannulconfirm) {
            CalcSettleResult result = new CalcSettleResult();
            result.setConfirm(false);
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
            //获取来源单据跳转参数
            String sourcePageParam = (String) getSourcePageParamMf.invoke(pluginIns, JSON.toJSONString(context));
            if (StringUtils.isNotEmpty(sourcePageParam)) {
                result.setJumpPages(JSON.parseArray(sourcePageParam, SettleJumpPage.class));
            }
            return result;
        }
        // The cast to a primitive boolean requires enableProgress to return a non-null value.
        boolean enableProgress = (boolean) enableProgressMf.invoke(pluginIns);
        TaskExecuteDto taskExecuteDto = null;
        if (enableProgress) {
            taskExecuteDto = new TaskExecuteDto();
            taskExecuteDto.setTaskId(taskId);
            // On this path the registered plugin object is the raw instance, not an
            // ICalcSettleTask.
            taskExecuteDto.setTaskPlugin(pluginIns);
            TaskProgressRunable.getInstance().addTaskDto(taskExecuteDto);
            startTaskExecute();
        }
        try {
            String calcResultStr = (String) doExecuteMf.invoke(pluginIns, JSON.toJSONString(context));
            // The plugin must return a JSON string that fastjson can map onto CalcSettleResult; a
            // null string yields a null result.
            return JSON.parseObject(calcResultStr, CalcSettleResult.class);
        } catch (Exception e) {
            String kdBizMsg = getKDBizExeception(e);
            logger.error("反射执行插件失败", e);
            CalcSettleResult result = CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), String.format(ResManager.loadKDString("插件执行报错：%s。", "TaskPluginExecutor_5", "macc-cad-business", new Object[0]), kdBizMsg != null ? kdBizMsg : e.getMessage()), kdBizMsg != null ? "" : CalcSettleHelper.getExceptionErrorInfo(e).t2);
            //获取来源单据跳转参数
            String sourcePageParam = (String) getSourcePageParamMf.invoke(pluginIns, JSON.toJSONString(context));
            if (StringUtils.isNotEmpty(sourcePageParam)) {
                result.setJumpPages(JSON.parseArray(sourcePageParam, SettleJumpPage.class));
            }
            return result;
        } finally {
            // As on the interface path, the progress entry is marked stopped after success or
            // failure.
            if (taskExecuteDto != null) {
                taskExecuteDto.setStop(true);
            }
        }
    }
}
