// Stand-in for the platform's entity type (header or entry) built from the metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The type's own fields (not its entries). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
