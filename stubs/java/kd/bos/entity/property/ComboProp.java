// Stand-in for the platform's combo property with its items from the metadata.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> items;

    public ComboProp(String name, String displayName, List<ValueMapItem> items) {
        super(name, Kind.TEXT, null, displayName);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
