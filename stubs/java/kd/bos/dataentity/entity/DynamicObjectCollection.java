// Stand-in for the platform's entry row collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Adds a new row of the item type, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
