/*
 * Looks up, for one cost type, the calculation-dimension row of each requested material and
 * returns the rows keyed by material id.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Calculation dimensions of materials in a cost type; "dimension" lists the fields, e.g. "[material,assist]". */
public class MatDimensionHelper {

    public static Map<Long, DynamicObject> getDimensionByMatIds(long costTypeId, Set<Long> materialIds) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "in", materialIds);
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_matcalcdimension", "material,dimension", filter.toArray())) {
            // Keyed by material id alone, so if the query returns two rows for one material the
            // later one wins, and materials without a row are simply absent from the map.
            result.put(row.getLong("material"), row);
        }
        return result;
    }
}
