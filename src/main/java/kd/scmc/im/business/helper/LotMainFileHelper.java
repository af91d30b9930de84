/*
 * Reads lot master settings from system parameters, queried by parameter number on every call.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批号主档参数
 */
public class LotMainFileHelper {

    /**
     * 是否启用批号主档
     */
    public static boolean isUseLotMainFile() {
        // Any value other than true, ignoring case, including a missing one, means the lot master
        // file is off.
        return "true".equalsIgnoreCase(getParameter("uselotmainfile"));
    }

    /**
     * 批号唯一性控制方式（1-4，3、4 时批号按创建组织区分）；未设置时为 1
     */
    public static int getUnqctrl() {
        String value = getParameter("lotunqctrl");
        // A non-numeric stored value makes parseInt throw NumberFormatException.
        return value == null || value.isEmpty() ? 1 : Integer.parseInt(value);
    }

    private static String getParameter(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_sysparameter", "value",
            new QFilter[] {new QFilter("number", "=", key)});
        return param == null ? null : param.getString("value");
    }
}
