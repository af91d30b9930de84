/*
 * Reads one key from an application's parameter JSON, stored per organisation, finding the
 * application by the prefix of the form identifier.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数帮助类
 */
public class AppParameterHelper {

    /**
     * 取表单所属应用（表单标识的前缀，如 im_mdc_omoutbill 属于 im）在组织下的应用参数key，没有时返回null
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        // formId must contain an underscore; otherwise indexOf returns -1 and substring throws.
        String appId = formId.substring(0, formId.indexOf('_'));
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparameter", "data",
                new QFilter[] {new QFilter("appid", "=", appId), new QFilter("org", "=", orgId)});
        // A missing record and an empty data string both give null, as does a key that the parsed
        // JSON lacks.
        if (param == null || param.getString("data").isEmpty()) {
            return null;
        }
        return JSON.parseObject(param.getString("data")).get(key);
    }
}
