// Stand-in for the platform's user service: the current user (bos_user) and the user's departments.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(getCurrentUserId(), "bos_user", selectProperties);
    }

    /** The departments of the user's entryentity rows; part-time ones only when includePartJob. */
    public static List<Long> getUserDepartment(Long userId, boolean includePartJob) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return depts;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt != null && (includePartJob || !row.getBoolean("ispartjob"))) {
                depts.add((Long) dpt.getPkValue());
            }
        }
        return depts;
    }
}
