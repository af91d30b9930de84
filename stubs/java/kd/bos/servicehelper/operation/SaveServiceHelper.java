// Stand-in for the platform's save service: writes bills to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        Store.save(bills);
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        Store.save(bills);
    }
}
