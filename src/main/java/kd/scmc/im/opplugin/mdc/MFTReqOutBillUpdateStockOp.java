/*
 * After an operation commits, collects the ids of the processed bills and publishes them as a JSON
 * payload under the event key mftstock.outupdate for subscribers to handle. Only the two entity
 * types listed in the method fire the event; any other type only writes the start and end log
 * lines.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 领料单审核/反审核后触发组件清单库存更新事件
 *
 */
public class MFTReqOutBillUpdateStockOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(MFTReqOutBillUpdateStockOp.class);
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        logger.info("MFTReqOutBillUpdateStockOp start->"+operationKey);
        // The entity type is read from the first selected row only and applied to the whole batch,
        // and it alone decides whether the event is fired.
        String name = e.getSelectedRows().get(0).getDataEntity().getDataEntityType().getName();
        DynamicObject[] dataEntities = e.getDataEntities();

        Set<String> billEntitySet = new HashSet(16);
        billEntitySet.add("im_mdc_mftfeedorder");
        billEntitySet.add("im_mdc_omfeedbill");
        if (billEntitySet.contains(name) && null != dataEntities) {
            logger.info("MFTReqOutBillUpdateStockOp inner start->");
            Set<Long> outBillIds = new HashSet(16);
            for (DynamicObject outBill : dataEntities) {
                outBillIds.add(outBill.getLong("id"));
            }
            // An empty batch publishes nothing, and duplicate ids collapse in the set, so each
            // bill is sent once.
            if (!outBillIds.isEmpty()) {
                Map<String, Object> calparam = new HashMap(20);
                calparam.put("outBillIds", outBillIds);
                // Unaudit maps to deleteStock; every other operation key, such as audit, maps to
                // updateStock.
                calparam.put("operation", "unaudit".equals(operationKey) ? "deleteStock" : "updateStock");
                calparam.put("outBillEntityType",name);
                // The payload carries three keys, for example outBillIds [101,102], operation
                // updateStock and outBillEntityType im_mdc_mftfeedorder.
                String jsonString = JSON.toJSONString(calparam);
                EventServiceHelper.triggerEventSubscribe("mftstock.outupdate", jsonString);
            }
            logger.info("MFTReqOutBillUpdateStockOp inner end."+operationKey);
        }
        logger.info("MFTReqOutBillUpdateStockOp end."+operationKey);
    }
}
