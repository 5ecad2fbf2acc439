// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty (written from this project's callers).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

/** A plain value column (text, number, date, boolean, combo). */
public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public Object getDefaultValue() {
        Class<?> t = getPropertyType();
        if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (t == Long.class) {
            return 0L;
        } else if (t == Integer.class) {
            return 0;
        } else if (t == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
