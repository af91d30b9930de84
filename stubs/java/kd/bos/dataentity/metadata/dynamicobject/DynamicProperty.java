// Stand-in for the platform's property of a dynamic entity type, built from the metadata's field types.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    public enum Kind { TEXT, INT, LONG, DECIMAL, BOOLEAN, DATE, REF, MREF, ITEMREF, ENTRY }

    private final String name;
    private final Kind kind;
    private final String displayName;
    DynamicObjectType parent;
    /** Column name when the metadata gives one other than "f" + key. */
    public String column;
    /** Referenced entity (REF, MREF) or the key of the field naming it (ITEMREF). */
    private final String target;

    public DynamicProperty(String name, Kind kind, String target, String displayName) {
        this.name = name;
        this.kind = kind;
        this.target = target;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public Kind getKind() {
        return kind;
    }

    public String getTarget() {
        return target;
    }

    /** Column of this field in its table. */
    public String getColumn() {
        return column != null ? column : "f" + name;
    }

    public boolean isReference() {
        return kind == Kind.REF || kind == Kind.ITEMREF;
    }
}
