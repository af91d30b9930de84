// Stand-in for the platform's entry row collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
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

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(parent);
        super.add(index, row);
    }
}
