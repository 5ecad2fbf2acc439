/*
 * Post-processes query rows in place. It parses the select list and pairs each material field with
 * an auxiliary-property field and a material-version field that share its prefix. It then loads
 * the enable flags for the materials found in the rows with one bd_material query. Finally it sets
 * a paired field to 0 on rows whose material has that feature turned off.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料属性：按物料档案的“启用辅助属性/启用物料版本”校正查询结果中的辅助属性、物料版本
 */
public class MaterialPropHelper {

    /**
     * Accepted last-segment names for the auxiliary property field. VERSION_FIELDS plays the same
     * role for the version field.
     */
    private static final Set<String> AUXPTY_FIELDS = new HashSet<>(Arrays.asList("auxpty", "auxproperty"));

    private static final Set<String> VERSION_FIELDS = new HashSet<>(Arrays.asList("matversion",
            "materialversion"));

    /**
     * For every selected material field, clears (0) the auxiliary property / material version selected beside it
     * (same entry, e.g. billentry.material and billentry.auxpty) on the rows whose material (bd_material) does not
     * use auxiliary properties / material versions.
     */
    public static void queryMaterialPropAndSet(DynamicObjectCollection rows, String selectFields) {
        if (CadEmptyUtils.isEmpty(rows) || CadEmptyUtils.isEmpty(selectFields)) {
            return;
        }
        List<String> names = new ArrayList<>(32);
        // Only the last whitespace-separated token of each item is kept. "billentry.material mat"
        // yields mat, while "billentry.auxpty" yields billentry.auxpty.
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            names.add(parts[parts.length - 1]);
        }
        // material field -> [auxiliary property field, version field]
        Map<String, String[]> materialFields = new HashMap<>(4);
        for (String name : names) {
            // A bare material has an empty prefix, so its partners are any names without a dot.
            // billentry.material pairs only with names of the form billentry.<name> that contain
            // no further dot.
            if (name.equals("material") || name.endsWith(".material")) {
                String prefix = name.substring(0, name.length() - "material".length());
                String[] dependents = new String[2];
                for (String other : names) {
                    if (other.startsWith(prefix) && other.indexOf('.', prefix.length()) < 0) {
                        String last = other.substring(prefix.length());
                        // If several names match the same role, the last one in the select list
                        // wins.
                        dependents[0] = AUXPTY_FIELDS.contains(last) ? other : dependents[0];
                        dependents[1] = VERSION_FIELDS.contains(last) ? other : dependents[1];
                    }
                }
                // Material fields with no partner are dropped. If none remain, no bd_material
                // query is made.
                if (dependents[0] != null || dependents[1] != null) {
                    materialFields.put(name, dependents);
                }
            }
        }
        if (materialFields.isEmpty()) {
            return;
        }
        // Collects ids from every paired material field of every row, which may include 0 for rows
        // without a material.
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            for (String materialField : materialFields.keySet()) {
                materialIds.add(row.getLong(materialField));
            }
        }
        Map<Long, DynamicObject> propMap = new HashMap<>(16);
        for (DynamicObject mat : QueryServiceHelper.query("bd_material", "id,isenablematerialversion,isuseauxpty",
                new QFilter("id", "in", materialIds).toArray())) {
            propMap.put(mat.getLong("id"), mat);
        }
        for (DynamicObject row : rows) {
            for (Map.Entry<String, String[]> entry : materialFields.entrySet()) {
                DynamicObject prop = propMap.get(row.getLong(entry.getKey()));
                // A material missing from the query result leaves the row unchanged.
                if (prop == null) {
                    continue;
                }
                // For example, material 9 with isuseauxpty false and partner billentry.auxpty gets
                // that field set to 0L on the row.
                if (entry.getValue()[0] != null && !prop.getBoolean("isuseauxpty")) {
                    row.set(entry.getValue()[0], 0L);
                }
                if (entry.getValue()[1] != null && !prop.getBoolean("isenablematerialversion")) {
                    row.set(entry.getValue()[1], 0L);
                }
            }
        }
    }
}
