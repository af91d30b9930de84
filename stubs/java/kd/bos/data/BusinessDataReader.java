// Stand-in for the platform's reference reader: reads the referenced objects of the given objects from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class BusinessDataReader {

    public static void loadRefence(Object[] objects, IDataEntityType type) {
        for (Object obj : objects) {
            DynamicObject bill = (DynamicObject) obj;
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
                    loadRefence(rows.toArray(), type);
                } else if (((DynamicProperty) p).isReference() && bill.getDynamicObject(p.getName()) != null) {
                    Store.fill(bill.getDynamicObject(p.getName()));
                }
            }
        }
    }
}
