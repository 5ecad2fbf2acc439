/*
 * Finds the auxiliary property that counts for calculation. A material passed as an entity is
 * reduced to its key, and then one bd_material lookup decides whether the given property is kept
 * or replaced by 0L.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcDimenHelper {

    /** The auxiliary property when the material uses auxiliary properties (bd_material.isuseauxpty), else 0. */
    public static Object getAffectAuxpty(Object material, Object auxProperty) {
        if (material instanceof DynamicObject) {
            material = ((DynamicObject) material).getPkValue();
        }
        // A null material or property returns 0L without any query.
        if (material == null || auxProperty == null) {
            return 0L;
        }
        DynamicObject mat = QueryServiceHelper.queryOne("bd_material", "isuseauxpty",
                new QFilter("id", "=", Long.valueOf(material.toString())).toArray());
        return mat != null && mat.getBoolean("isuseauxpty") ? auxProperty : 0L;
    }
}
