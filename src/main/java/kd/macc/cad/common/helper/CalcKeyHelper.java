package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Calculation dimension keys (cad_keycol): material_matvers_auxproperty_configuredcode_tracknumber_project_lot.
 * No "@" inside: callers join "costtype@keycol" and split it again (CostUpdateEstablishedHelper).
 */
public class CalcKeyHelper {

    private static final String[] KEY_FIELDS = {"material", "matvers", "auxproperty", "configuredcode", "tracknumber",
            "project", "lot"};

    /**
     * The key of the dimension values (missing ones count as 0) plus the extra columns, and its cad_keycol id;
     * a missing key row is created when save is true, otherwise its id is 0.
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> extCols, boolean save) {
        StringBuilder sb = new StringBuilder();
        for (String field : KEY_FIELDS) {
            sb.append(sb.length() == 0 ? "" : "_").append(keyPart(values.get(field)));
        }
        for (String col : extCols) {
            sb.append('_').append(keyPart(values.get(col)));
        }
        String key = sb.toString();
        DynamicObject exist = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter("keycol", "=", key).toArray());
        if (exist != null) {
            return new Keycol(exist.getLong("id"), key);
        }
        if (!save) {
            return new Keycol(0L, key);
        }
        DynamicObject keycol = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        long id = ID.genLongId();
        keycol.set("id", id);
        keycol.set("keycol", key);
        for (String field : KEY_FIELDS) {
            if ("lot".equals(field)) {
                keycol.set(field, "0".equals(keyPart(values.get(field))) ? "" : keyPart(values.get(field)));
            } else {
                keycol.set(field, Long.valueOf(keyPart(values.get(field))));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{keycol});
        return new Keycol(id, key);
    }

    private static String keyPart(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? "0" : text;
    }
}
