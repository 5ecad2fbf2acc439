// Stand-in for the Cosmic platform's kd.bos.dataentity.serialization.DcJsonSerializer (written from this project's callers).
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.impl.DataStore;

/**
 * Reads data entities from JSON, knowing their types: a bean (the first type given, from OrmUtils) or a
 * DynamicObject of the binder's type, where references hold ids (or {"id": ...}) and entries are arrays.
 */
public class DcJsonSerializer {

    private final List<IDataEntityType> types;
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
        this.binder = null;
    }

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.types = null;
        this.binder = binder;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        if (binder != null) {
            return DataStore.fromMap(map, binder.type);
        }
        return new JSONObject(map).toJavaObject(((OrmUtils.BeanType) types.get(0)).getBeanClass());
    }

    public Object deserializeFromString(String json, Object target) {
        return deserializeFromMap(JSON.parseObject(json), target);
    }
}
