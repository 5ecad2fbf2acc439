/*
 * Gives materials their cost elements. One query finds the enabled system element of the material
 * type and another finds the default material sub-element, and the same pair is assigned to every
 * requested material id.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost elements of materials. */
public class ElementHelper {

    private static final String MATERIAL_TYPE = "001";

    public static Map<Long, Long[]> getDefSubEles(long orgId, Set<Long> materialIds) {
        // Delegates with checkEnable set to true.
        return getDefSubEles(orgId, materialIds, true);
    }

    /**
     * material -> {element, sub-element}: the enabled system material element (type 001) and the default
     * material sub-element, for every material (no per-material setting is kept).
     */
    public static Map<Long, Long[]> getDefSubEles(long orgId, Set<Long> materialIds, boolean checkEnable) {
        Map<Long, Long[]> result = new HashMap<>(materialIds.size());
        QFilter eleFilter = new QFilter("type", "=", MATERIAL_TYPE);
        eleFilter.and("issystem", "=", Boolean.TRUE);
        eleFilter.and("enable", "=", Boolean.TRUE);
        DynamicObject element = QueryServiceHelper.queryOne("cad_element", "id", eleFilter.toArray());
        QFilter subFilter = new QFilter("type", "=", MATERIAL_TYPE);
        // Unlike the element query, the sub-element query has no enable condition.
        subFilter.and("defaultvalue", "=", Boolean.TRUE);
        DynamicObject subElement = QueryServiceHelper.queryOne("cad_subelement", "id", subFilter.toArray());
        // If either lookup finds nothing, the result is an empty map rather than entries holding
        // nulls. For example, three materials and no default sub-element give a map of size 0.
        if (element == null || subElement == null) {
            return result;
        }
        for (Long materialId : materialIds) {
            // Each material gets its own array, so changing one entry leaves the others alone.
            // Index 0 is the element and index 1 the sub-element.
            result.put(materialId, new Long[]{element.getLong("id"), subElement.getLong("id")});
        }
        return result;
    }
}
