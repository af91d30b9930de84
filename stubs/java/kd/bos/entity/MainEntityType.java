// Stand-in for the platform's main entity type: the header with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity of the bill by key: the header under its own name and each entry at any depth. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = ((EntryProp) p).getItemType();
                all.put(p.getName(), item);
                collect(item, all);
            }
        }
    }

    /** Every field of the bill by key, entries' fields included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getFields().values()) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
        return fields;
    }

    public DynamicProperty findProperty(String key) {
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty p = type.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
