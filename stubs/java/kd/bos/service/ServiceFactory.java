// Stand-in for the Cosmic platform's kd.bos.service.ServiceFactory (written from this project's callers).
package kd.bos.service;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Platform services by interface. The operation log is written to the process log. */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        Log opLog = LogFactory.getLog(ILogService.class);
        SERVICES.put(ILogService.class, (ILogService) logInfos -> {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (AppLogInfo info : logInfos) {
                opLog.info("operation log: user={} app={} entity={} op={} time={} desc={}", info.getUserID(),
                        info.getBizAppID(), info.getBizObjID(), info.getOpName(),
                        info.getOpTime() == null ? "" : fmt.format(info.getOpTime()), info.getOpDescription());
            }
        });
    }

    /**
     * Only ILogService is registered; other interfaces give null here, unlike the platform.
     */
    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
