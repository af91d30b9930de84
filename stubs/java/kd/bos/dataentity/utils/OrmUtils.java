// Stand-in for the platform's object utilities: deep copies of bills.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public class OrmUtils {

    /** A copy with copied entry rows; references are shared; ids cleared when clearPk. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPk) {
        // onlyDbProperty is ignored here, so every property is copied; the platform then copies
        // only properties stored in the database.
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object v = source.get(dp.getName());
            if (dp.getKind() == Kind.ENTRY || dp.getKind() == Kind.MREF) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(dp.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPk));
                }
            } else if (!(clearPk && "id".equals(dp.getName()))) {
                copy.set(dp.getName(), v);
            }
        }
        return copy;
    }
}
