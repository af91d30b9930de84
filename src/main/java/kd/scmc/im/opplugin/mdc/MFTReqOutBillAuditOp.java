/*
 * Publishes material-calculation events after bills of this entity type are audited or unaudited.
 * onPreparePropertys makes sure the fields read later are loaded, including the bill id, the
 * charge-off flag and each entry's manubillid and manuentryid. afterExecuteOperationTransaction
 * collects the order and order-entry ids from the entries of bills that are not charge-offs. It
 * splits them by whether the bill links upstream to a pom_mroorder, and sends one auditCalMaterial
 * event per non-empty group, each serialized from one shared parameter map. onAddValidators
 * registers one extra validator that runs before the operation.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class MFTReqOutBillAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTReqOutBillAuditOp.class);
    private static final String KEY_AUDIT = "audit";
    private static final String KEY_UNAUDIT = "unaudit";
    private static final String KEY_BILLENTRY = "billentry";
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    private static final String KEY_MANUENTRYID = "manuentryid";
    private static final String KEY_MANUBILLID = "manubillid";
    private static final String POM_MFTORDER = "pom_mftorder";
    private static final String IM_MDC_MTF_RETURN_ORDER = "im_mdc_mftreturnorder";
    private static final String IM_MDC_MTF_PRO_ORDER = "im_mdc_mftproorder";

    /**
     * Only these field keys are loaded into the data entities that later handlers get, so any
     * field read in afterExecuteOperationTransaction must be listed here or reading it will fail.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("needtime");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isbackflush");
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("bizorg");
        e.getFieldKeys().add("billcretype");
        //领用类型
        e.getFieldKeys().add("reqtype");
        e.getFieldKeys().add("billentry.stockentryid");
        e.getFieldKeys().add("billentry.stockno");
        e.getFieldKeys().add("billentry.stockentry");
        e.getFieldKeys().add("billentry.stockid");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.configuredcode");
        e.getFieldKeys().add("billentry.lotnumber");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.auxpty");
        e.getFieldKeys().add("billentry.outownertype");
        e.getFieldKeys().add("billentry.outowner");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        e.getFieldKeys().add("billentry.oprno");
        e.getFieldKeys().add("billentry.processseq");
        e.getFieldKeys().add("billentry.isadd");
        e.getFieldKeys().add("billentry.workprocedureid");
        e.getFieldKeys().add("billentry.operationdesc");
        e.getFieldKeys().add("billentry.oprworkcenter");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.billentry_lk");
        e.getFieldKeys().add("billentry.billentry_lk_stableid");
        e.getFieldKeys().add("billentry.billentry_lk_sbillid");
        e.getFieldKeys().add("billentry.billentry_lk_sid");
        e.getFieldKeys().add("billentry.linetype");
        e.getFieldKeys().add("billentry.materialname");// 物料名称


        e.getFieldKeys().add("billentry.isrework");
        e.getFieldKeys().add("billentry.feedreason");
        e.getFieldKeys().add("billentry.lot");
        e.getFieldKeys().add("billentry.isrework");// 返工

        e.getFieldKeys().add("bookdate");//日期
        e.getFieldKeys().add("ischargeoff");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The work runs after the transaction, so the audit or unaudit status change is already
        // part of it when the event is raised; other operation keys fall through and do nothing.
        String operationKey = e.getOperationKey();
        DynamicObject[] dObjects = e.getDataEntities();
        if (KEY_AUDIT.equals(operationKey) || KEY_UNAUDIT.equals(operationKey)) {
            // Ids are kept as strings in hash sets, so several entries or bills that point at the
            // same order give one id, and removeAll further down can match them against the
            // maintenance sets built the same way.
            Set<String> manuIdSet = new HashSet<>(16);
            Set<String> manuEntryIdSet = new HashSet<>(16);
            Set<Long> billIdSet = new HashSet<>(16);
            for (DynamicObject reqOut : dObjects) { // 循环现场领料单
                // 冲销单据不触发用料计算
                if (reqOut.getBoolean("ischargeoff")) {
                    continue;
                }
                // Only bills that are not charge-offs go into billIdSet, so only their link-up
                // nodes are loaded further down.
                billIdSet.add(reqOut.getLong("id"));
                DynamicObjectCollection entryCol = reqOut.getDynamicObjectCollection(KEY_BILLENTRY);
                for (DynamicObject billEntry : entryCol) { // 循环单据分录
                    Object manuBillId = billEntry.get(KEY_MANUBILLID);
                    Object manuEntryId = billEntry.get(KEY_MANUENTRYID);
                    manuIdSet.add(manuBillId.toString());
                    manuEntryIdSet.add(manuEntryId.toString());
                }
            }
            // Both sets fill together per entry, so an empty one means every bill was a charge-off
            // or had no entries, and no event is sent.
            if (!manuEntryIdSet.isEmpty() && !manuIdSet.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>();
                calparam.put("orderentryids", manuEntryIdSet);
                calparam.put("orderids", manuIdSet);
                // The operation key is passed on so the subscriber can tell an audit from an
                // unaudit.
                calparam.put("operate", operationKey);
                String entityTypeName = this.billEntityType.getName();
                // iscloseorder is "0" only when this plugin runs on the im_mdc_mftreturnorder
                // entity and "1" for any other entity.
                if (IM_MDC_MTF_RETURN_ORDER.equals(entityTypeName)) {
                    calparam.put("iscloseorder", "0");
                } else {
                    calparam.put("iscloseorder", "1");
                }
                // 维修工单来源的单据，其工单按维修模式计算，其余按生产模式计算
                Set<String> mroManuIdSet = new HashSet<>(16);
                Set<String> mroManuEntryIdSet = new HashSet<>(16);
                if (!billIdSet.isEmpty()) {
                    Long[] billIds = billIdSet.toArray(new Long[billIdSet.size()]);
                    // The map holds the upstream link tree for each requested bill, keyed by bill
                    // id; bills absent from the map are treated as having no maintenance source.
                    Map<Long, BFRowLinkUpNode> upNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityTypeName, billIds, false);
                    // The pom_mroorder main table id picks out, among a bill's upstream nodes,
                    // those that come from that entity.
                    Long tableId = EntityMetadataCache.loadMainTableDefine("pom_mroorder").getTableId();
                    for (DynamicObject reqOut : dObjects) {
                        BFRowLinkUpNode bfRowLinkUpNode = upNodeMap.get(reqOut.getLong("id"));
                        if (null != bfRowLinkUpNode) {
                            // If any pom_mroorder source is found, every entry of that bill counts
                            // toward maintenance mode, not just the linked rows.
                            List<BFRowLinkUpNode> sourceNodes = bfRowLinkUpNode.findSourceNodes(tableId);
                            if (sourceNodes != null && !sourceNodes.isEmpty()) {
                                for (DynamicObject billEntry : reqOut.getDynamicObjectCollection(KEY_BILLENTRY)) {
                                    mroManuIdSet.add(billEntry.get(KEY_MANUBILLID).toString());
                                    mroManuEntryIdSet.add(billEntry.get(KEY_MANUENTRYID).toString());
                                }
                            }
                        }
                    }
                }
                // The maintenance ids are taken out of the full sets, leaving the production
                // group. Example: entries point at orders A and B, and only B's bill traces to
                // pom_mroorder; manuIdSet {A,B} minus {B} leaves {A}. An order id found in both
                // kinds of bills ends up only in the maintenance group.
                manuIdSet.removeAll(mroManuIdSet);
                manuEntryIdSet.removeAll(mroManuEntryIdSet);
                // modetype "1" marks the production calculation; the other flags are shared by
                // both events.
                calparam.put("modetype", "1");
                calparam.put("isautocal", "0");
                calparam.put("isautoflag", "0");
                calparam.put("appId", "im");
                // The check is on entry ids only, so a group whose entry ids were all removed
                // sends no event.
                if (!manuEntryIdSet.isEmpty()) {
                    EventServiceHelper.triggerEventSubscribe("auditCalMaterial", JSON.toJSONString(calparam));
                }
                if (!mroManuEntryIdSet.isEmpty()) {
                    // The same map is reused: ids and modetype are replaced, while operate,
                    // iscloseorder, appId and the auto flags carry over. This is fine because the
                    // first event was already serialized to a JSON string before these puts.
                    calparam.put("orderentryids", mroManuEntryIdSet);
                    calparam.put("orderids", mroManuIdSet);
                    // modetype "7" marks the maintenance calculation for orders traced to
                    // pom_mroorder.
                    calparam.put("modetype", "7");
                    EventServiceHelper.triggerEventSubscribe("auditCalMaterial", JSON.toJSONString(calparam));
                }
            }
        }
    }

    /**
     * 添加额外校验规则
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added for every operation this plugin is bound to, not only audit and
        // unaudit.
        e.addValidator(new MFTDiffshareValidator());
    }
}
