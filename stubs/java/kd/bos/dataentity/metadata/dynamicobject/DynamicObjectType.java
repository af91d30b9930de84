// Stand-in for the platform's dynamic entity type: a header, entry or query-row type with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** Table of the type (null for query rows), its id column and the column holding the parent's id. */
    public String table;
    public String idColumn;
    public String parentColumn;
    public DynamicObjectType parentType;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDBRouteKey() {
        return "scm";
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.parent = this;
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
