// Stand-in for the aca app's kd.macc.aca.algox.alloc.AcaMatAllocHelper (material-use allocation import, reached by reflection).
package kd.macc.aca.algox.alloc;

import java.util.List;
import java.util.Map;

import kd.macc.sca.algox.alloc.ScaMatAllocHelper;

/** Same import as the sca one, on the aca bills (aca_matusecollect → aca_matalloc). */
public class AcaMatAllocHelper {

    public Object toAlloc(List<Map<String, Object>> costAccounts, String progressId, Map<String, Object> param) {
        return ScaMatAllocHelper.alloc(costAccounts);
    }
}
