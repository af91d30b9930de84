// Stand-in for the platform's ORM entry.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface ORM {

    static ORM create() {
        return new kd.bos.stub.StoreORM();
    }

    long[] genLongIds(String entity, int count);

    DynamicObject newDynamicObject(String entity);

    DynamicObjectCollection query(String entity, String select, QFilter[] filters);
}
