// Stand-in for the Cosmic platform's kd.bos.entity.property.MulComboProp (written from this project's callers).
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

/** A multi-select combo field: a text value holding chosen option values. */
public class MulComboProp extends DynamicSimpleProperty {

    private final List<ValueMapItem> comboItems;

    public MulComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
