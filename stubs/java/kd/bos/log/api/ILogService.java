// Stand-in for the Cosmic platform's kd.bos.log.api.ILogService (written from this project's callers).
package kd.bos.log.api;

import java.util.List;

/** The application operation-log service. */
public interface ILogService {

    void addBatchLog(List<AppLogInfo> logInfos);
}
