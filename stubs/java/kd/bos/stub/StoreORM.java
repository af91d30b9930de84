// Stand-in for the platform's ORM implementation over the store.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StoreORM implements ORM {

    @Override
    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** A new object of the entity, or of one of its entries ("entity.entry"). */
    @Override
    public DynamicObject newDynamicObject(String entity) {
        String[] parts = entity.split("\\.");
        if (parts.length == 1) {
            return new DynamicObject(Query.type(entity));
        }
        EntryProp entry = (EntryProp) Query.type(parts[0]).findProperty(parts[1]);
        return new DynamicObject(entry.getItemType());
    }

    @Override
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.query(entity, select, filters);
    }
}
