// Stand-in for the platform's save service: writes bills to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        Store.save(bills);
        return bills;
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, bills, option);
    }

    public static void update(DynamicObject[] bills) {
        Store.save(bills);
    }
}
