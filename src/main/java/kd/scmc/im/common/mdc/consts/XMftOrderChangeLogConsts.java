/*
 * Maps change log entry field names to the production order query paths that supply their values.
 */
package kd.scmc.im.common.mdc.consts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生产工单变更日志（pom_xmftorderlog）分录字段与生产工单查询字段的对应
 */
public class XMftOrderChangeLogConsts {

    /**
     * Builds a new LinkedHashMap on each call, so callers may change it freely and iteration
     * follows insertion order. Keys flatten a path with underscores, e.g. treeentryentity_qty
     * reads treeentryentity.qty. The department, warehouse and location keys read the referenced
     * record's name, and mftorderid reads the order's id.
     */
    public static Map<String, String> getXMFTLogMap() {
        Map<String, String> map = new LinkedHashMap<>(32);
        map.put("mftorderid", "id");
        map.put("billno", "billno");
        map.put("billstatus", "billstatus");
        map.put("treeentryentity_id", "treeentryentity.id");
        map.put("treeentryentity_seq", "treeentryentity.seq");
        map.put("treeentryentity_producttype", "treeentryentity.producttype");
        map.put("treeentryentity_material", "treeentryentity.material");
        map.put("treeentryentity_baseqty", "treeentryentity.baseqty");
        map.put("treeentryentity_qty", "treeentryentity.qty");
        map.put("treeentryentity_planpreparetime", "treeentryentity.planpreparetime");
        map.put("treeentryentity_planbegintime", "treeentryentity.planbegintime");
        map.put("treeentryentity_planendtime", "treeentryentity.planendtime");
        map.put("treeentryentity_inwardeptname", "treeentryentity.inwardept.name");
        map.put("treeentryentity_warehouse", "treeentryentity.warehouse.name");
        map.put("treeentryentity_locationname", "treeentryentity.location.name");
        map.put("treeentryentity_iscontrolqty", "treeentryentity.iscontrolqty");
        map.put("treeentryentity_rcvinhighlimit", "treeentryentity.rcvinhighlimit");
        map.put("treeentryentity_rcvinlowlimit", "treeentryentity.rcvinlowlimit");
        map.put("treeentryentity_batchno", "treeentryentity.batchno");
        return map;
    }
}
