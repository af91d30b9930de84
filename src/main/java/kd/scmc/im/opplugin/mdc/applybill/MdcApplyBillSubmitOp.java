/*
 * Handles the submit of apply bills inside the operation transaction after
 * MdcApplyBillSubmitOnAddVal has checked them. The first pass sets every billentry row to status
 * "B". For bills with reqtype "C" and material type "A", it also gathers the mainbillid of each
 * row. If any ids were gathered, one dataset is queried for all of them. A second pass then hands
 * that dataset to MdcApplyBillUtils.createSubEntryFromStockEntry for each row of the same matching
 * bills. The query needs the full set of ids, so the two passes cannot be merged into one.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.opplugin.mdc.applybill.validate.MdcApplyBillSubmitOnAddVal;

/**
 * 提交领料申请
 * <p>
 *
 */
public class MdcApplyBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Besides the header and entry fields, the subentry keys load the sub-rows of each entry
        // so that they are present on the entities during the transaction.
        keys.add("org");
        keys.add("billentry");
        keys.add("material");
        keys.add("mainbillid");
        keys.add("baseqty");
        keys.add("qty");
        keys.add("auditqty");
        keys.add("rowstatus");
        keys.add("reqtype");
        keys.add("materialtype");
        keys.add("materielmasterid");
        keys.add("configuredcode");// 配置
        keys.add("auxpty");// 辅助属性
        keys.add("mversion");// 版本
        keys.add("fullsize");// 尺寸
        keys.add("length");// 长度
        keys.add("width");// 宽度
        keys.add("height");// 高度
        keys.add("workcard");
        keys.add("orderno");
        keys.add("material");
        keys.add("deliverdate");
        keys.add("demanddate");
        keys.add("billentry.ecostcenter");
        keys.add("billentry.rework");
        keys.add("billentry.baseqty");
        keys.add("billentry.auditbaseqty");
        keys.add("applydept");
        keys.add("workcenter");
        keys.add("workstation");
        // 源单信息分录
        keys.add("subentry");
        keys.add("subentry.refstockentryid");// 在途物料单明细
        keys.add("subentry.refmaterial");// 物料
        keys.add("subentry.refunit");// 单位
        keys.add("subentry.refbaseqty");// 在途数量
        keys.add("subentry.refauditbaseqty");// 待审核数量——在途
        keys.add("subentry.refstockno");// 在途物料申请单号
        keys.add("subentry.refstockentryid");// 在途物料单明细
        keys.add("subentry.refstockentryseq");// 在途物料单行号
        keys.add("subentry.backbaseqty");// 已退料数量
        keys.add("subentry.wipqty");// WIP
        keys.add("subentry.workcener");// 工作中心
        keys.add("subentry.refworkstation");// 工位
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MdcApplyBillSubmitOnAddVal());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 设置分录行状态
        String materialtype="A";
        DynamicObject[] bills = e.getDataEntities();
        // The capacity assumes about three ids per bill; it is only a sizing hint.
        Set<Long> stockIdset = new HashSet<>(bills.length * 3);
        for (DynamicObject bill : bills) {
            String reqtype = (String) bill.get("reqtype");
            String billMaterialtype = (String) bill.get("materialtype");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // 计划外 并且 材料 则保存在途物料申请ID
                if (StringUtils.equals("C", reqtype) && StringUtils.equals(materialtype, billMaterialtype)) {
                    // A null mainbillid is stored as 0, so 0 can be one of the ids that are
                    // queried.
                    long stockid = entry.get("mainbillid") == null ? 0L : entry.getLong("mainbillid");
                    stockIdset.add(stockid);
                }
                // Every row of every bill gets status "B", whether or not its bill matched the
                // test above.
                entry.set("rowstatus", "B");
            }
        }

        // 获取存在的领料需求
        if (stockIdset.size() > 0) {
            // The dataset is built once for all ids and closed by try-with-resources after the
            // loop. Every entry row is given the same dataset.
            try (DataSet allDataSets = MdcApplyBillUtils.queryStockDataset(stockIdset, materialtype)){
            	 for (DynamicObject bill : bills){
            		 String reqtype = (String) bill.get("reqtype");
            		 // This repeats the test from the first pass, so only the bills whose ids went
            		 // into the query are processed.
            		 if(StringUtils.equals("C", reqtype) && StringUtils.equals(materialtype, (String) bill.get("materialtype"))){
            			 // 处理单据分录的其他处理
            			 DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            			 for (DynamicObject billentry : entrys) {
            				 MdcApplyBillUtils.createSubEntryFromStockEntry(allDataSets,billentry);
            			 }
            		 }
            	 }
            }
        }

    }

}
