/*
 * Helpers for the material requisition application bill. They choose the order or component-list
 * entity by material type, build the filter for selectable orders and copy component-list data
 * onto entry rows and sub-entries. They also look up owner orgs and initialized warehouses.
 * queryStockDataset loads the component-list rows once, and createSubEntryFromStockEntry then
 * filters a copy of that dataset for each bill entry.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 领料申请单工具
 */
public class MdcApplyBillUtils {

    /** 工单 */
    public static final int ORDER = 0;
    /** 组件清单 */
    public static final int STOCK = 1;

    /**
     * 物料类型对应的工单（0）或组件清单（1）实体：A 生产，C 委外
     */
    public static String getEntityName(String materialType, int kind) {
        // Any type other than "C", including null, falls through to the pom entities, and any kind
        // other than ORDER means component list.
        if ("C".equals(materialType)) {
            return kind == ORDER ? "om_mftorder" : "om_mftstock";
        }
        return kind == ORDER ? "pom_mftorder" : "pom_mftstock";
    }

    public static String getEntityName(IDataModel model, int kind) {
        return getEntityName((String)model.getValue("materialtype"), kind);
    }

    /**
     * 可选工单：生产组织=申请组织，已审核，主产品，业务状态正常，任务状态未开工/开工/部分完工
     */
    public static QFilter getOrderQFilter(IDataModel model) {
        DynamicObject org = (DynamicObject)model.getValue("org");
        // With no org, the filter compares against 0 instead of dropping the org condition.
        QFilter filter = new QFilter("org", "=", org == null ? 0L : org.getPkValue());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
        filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));
        filter.and(new QFilter("treeentryentity.taskstatus", "in", Arrays.asList("A", "B", "C")));
        return filter;
    }

    /**
     * 把组件清单的工单和项目信息写入分录行；组件清单为空时清空
     */
    public static void setStockInfo(DynamicObject stock, int rowIndex, IDataModel model) {
        DynamicObject row = model.getEntryRowEntity("billentry", rowIndex);
        row.set("orderno", stock == null ? null : stock.getString("orderno"));
        // A null stock resets every field (ids to 0, references to null), so the row keeps nothing
        // from an earlier component list.
        row.set("orderentryid", stock == null ? 0L : getId(stock.get("orderentryid")));
        row.set("mainbillid", stock == null ? 0L : stock.getPkValue());
        row.set("mainbillnumber", stock == null ? null : stock.getString("billno"));
        row.set("project", stock == null ? null : stock.getDynamicObject("bdproject"));
        row.set("tracknumber", stock == null ? null : stock.getDynamicObject("tracknumber"));
    }

    private static long getId(Object value) {
        if (value instanceof DynamicObject) {
            // A reference yields its primary key cast to Long. Any other value is parsed from its
            // text, and null gives 0.
            return (Long)((DynamicObject)value).getPkValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * 库存组织的货主（核算组织）
     */
    public static List<Object> getOwners(Long invOrgId) {
        // The result is copied into a new ArrayList before it is returned.
        return new ArrayList<>(OrgUnitServiceHelper.getFromOrgs("05", invOrgId, "10"));
    }

    /**
     * 组件清单分录
     */
    public static DataSet queryStockDataset(Set<Long> stockIds, String materialType) {
        // The empty last argument requests no sort order.
        return QueryServiceHelper.queryDataSet("MdcApplyBillUtils.queryStockDataset", getEntityName(materialType, STOCK),
            "id,billno,stockentry.id,stockentry.seq,stockentry.materialid,stockentry.materielmasterid,stockentry.materialunitid,stockentry.actissueqty,"
                + "stockentry.rejectedqty,stockentry.wipqty,stockentry.oprworkcenter,stockentry.workstation",
            new QFilter[] {new QFilter("id", "in", stockIds)}, "");
    }

    /**
     * 按分录的组件清单生成在途物料子分录
     */
    public static void createSubEntryFromStockEntry(DataSet all, DynamicObject billEntry) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("stockid", billEntry.getLong("mainbillid"));
        params.put("masterid", billEntry.getDynamicObject("material").getDynamicObject("masterid").getPkValue());
        DynamicObjectCollection subentrys = billEntry.getDynamicObjectCollection("subentry");
        // Existing sub-entries are cleared first, so a repeat call rebuilds them instead of
        // appending.
        subentrys.clear();
        // Filtering a copy leaves the shared dataset for the next bill entry. Rows must match both
        // the entry's component-list id and its material master.
        for (Row row : all.copy().filter("id = stockid", params).filter("stockentry.materielmasterid = masterid", params)) {
            DynamicObject subentry = subentrys.addNew();
            subentry.set("refstockentryid", row.getLong("stockentry.id"));
            subentry.set("refmaterial", row.getLong("stockentry.materialid"));
            subentry.set("refunit", row.getLong("stockentry.materialunitid"));
            subentry.set("refbaseqty", row.getBigDecimal("stockentry.actissueqty"));
            // This value comes from the bill entry rather than the component-list row, so every
            // sub-entry of one entry gets the same value.
            subentry.set("refauditbaseqty", billEntry.getBigDecimal("auditbaseqty"));
            subentry.set("refstockno", row.getString("billno"));
            subentry.set("refstockentryseq", row.getInteger("stockentry.seq"));
            subentry.set("backbaseqty", row.getBigDecimal("stockentry.rejectedqty"));
            subentry.set("wipqty", row.getBigDecimal("stockentry.wipqty"));
            subentry.set("workcener", row.getLong("stockentry.oprworkcenter"));
            subentry.set("refworkstation", row.getLong("stockentry.workstation"));
        }
    }

    /**
     * 申请组织为空时提示并返回 true
     */
    public static boolean valOrgIsNull(IDataModel model, IFormView view) {
        // Returns true after showing the tip, so a true result means the caller should stop.
        if (model.getValue("org") == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入申请组织。", "MdcApplyBillUtils_0", "scmc-mm-mdc"));
            return true;
        }
        return false;
    }

    /**
     * 库存组织已完成初始化的仓库
     */
    public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("isfinishinit", "=", true));
        DynamicObjectCollection rows = QueryServiceHelper.query("im_warehousesetup", "warehouse", filter.toArray());
        // The array is sized to the query result; for example, two initialized warehouses give two
        // ids and none gives an empty array.
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("warehouse");
        }
        return ids;
    }
}
