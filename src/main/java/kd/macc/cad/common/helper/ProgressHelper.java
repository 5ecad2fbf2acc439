package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.cad.common.dto.ProgressParamDto;

/** Progress of long running imports/allocations, shared by the worker and the task that polls it. */
public class ProgressHelper {

    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>();

    public static void setProgressParam(String progressId, ProgressParamDto param) {
        PROGRESS.put(progressId, param);
    }

    public static ProgressParamDto getProgressParam(String progressId) {
        return progressId == null ? null : PROGRESS.get(progressId);
    }
}
