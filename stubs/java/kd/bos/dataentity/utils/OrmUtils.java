// Stand-in for the Cosmic platform's kd.bos.dataentity.utils.OrmUtils (written from this project's callers).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /** The entity type describing a plain Java class (for serialization). */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new BeanType(cls);
    }

    /** A type standing for a Java bean class. */
    public static class BeanType extends DynamicObjectType {

        private final Class<?> beanClass;

        BeanType(Class<?> beanClass) {
            super(beanClass.getSimpleName());
            this.beanClass = beanClass;
        }

        public Class<?> getBeanClass() {
            return beanClass;
        }
    }
}
