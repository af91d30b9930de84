/*
 * Tells the serial number service about a bill operation by raising one event that carries the
 * entity name, the operation key and all bill ids.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 序列号服务
 */
public class SerialNumberHelper {

    /**
     * 通知序列号服务单据的操作，使序列号状态随单据变化
     */
    public static void operateCallSNSerivce(DynamicObject[] bills, String opKey) {
        // Null or empty input raises no event.
        if (bills == null || bills.length == 0) {
            return;
        }
        JSONArray billIds = new JSONArray();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        JSONObject param = new JSONObject();
        // The entity name is taken from the first bill alone and is sent with all the ids.
        param.put("entity", bills[0].getDataEntityType().getName());
        param.put("operation", opKey);
        param.put("billIds", billIds);
        EventServiceHelper.triggerEventSubscribe("im_serialnumber_operate", param.toJSONString());
    }
}
