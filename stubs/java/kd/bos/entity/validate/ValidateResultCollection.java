// Stand-in for the platform's validation result: the errors and warnings the validators gave, per bill.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<IOperateInfo> infos = new ArrayList<>();
    private final Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());

    public void add(DynamicObject bill, String message, boolean error) {
        infos.add(new OperateErrorInfo(bill.getPkValue(), message));
        if (error) {
            failed.add(bill);
        }
    }

    public boolean isSuccess() {
        return failed.isEmpty();
    }

    public boolean isFailed(DynamicObject bill) {
        return failed.contains(bill);
    }

    public List<IOperateInfo> getInfos() {
        return infos;
    }
}
