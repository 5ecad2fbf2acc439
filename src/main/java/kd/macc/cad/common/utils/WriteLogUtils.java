/*
 * Builds one application log entry per description, stamped with the request's current user, the
 * app, the entity and the operation name. All entries are submitted in a single batch call.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * 操作日志：每条描述写一条应用操作日志
 */
public class WriteLogUtils {

    public static void addBatchLog(ILogService logService, RequestContext rc, String appId, String opName,
                                   Set<String> descriptions, String entityNumber) {
        // Null or empty descriptions return without calling the log service.
        if (CadEmptyUtils.isEmpty(descriptions)) {
            return;
        }
        // A single timestamp is shared by every entry in the batch.
        Date now = new Date();
        List<AppLogInfo> logInfos = new ArrayList<>(descriptions.size());
        for (String description : descriptions) {
            AppLogInfo logInfo = new AppLogInfo();
            logInfo.setUserID(rc.getCurrUserId());
            logInfo.setBizAppID(appId);
            logInfo.setBizObjID(entityNumber);
            logInfo.setOpName(opName);
            logInfo.setOpDescription(description);
            logInfo.setOpTime(now);
            logInfos.add(logInfo);
        }
        logService.addBatchLog(logInfos);
    }
}
