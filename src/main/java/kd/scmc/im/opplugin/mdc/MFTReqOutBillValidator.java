/*
 * Checks requisition bills on audit and unaudit against each entry's source production order line
 * and, on audit, against the component stock entry the entry draws from. validate first gathers
 * order-line ids and stock-entry ids from entries that have a positive mainbillentryid or the
 * isadd flag, split by whether mainbillentity is pom_mftstock or pom_mrostock. getMftOrder then
 * loads the matching lines from pom_mftorder and pom_mroorder into one map keyed by order-line id.
 * Audit also loads stock entries through MftReqOutBillUtil, while unaudit passes the order map to
 * checkPomMftOrder. Each failure adds an error to the bill that names the entry's 1-based row
 * number.
 */
package kd.scmc.im.opplugin.mdc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 制造工单领料单及相关单据校验单据规则
 *
 */
public class MFTReqOutBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources whether validation finishes normally or
        // throws.
        try(final TraceSpan tracePoint = Tracer.create("MFTReqOutBillValidator", "validate")){
            String operate = getOperateKey();

            Set<Long> manuEntryIds = new HashSet<>(16);
            Set<Long> mroManuEntryIds = new HashSet<>(16);
            Set<Long> mainBillEntryIds = new HashSet<>(16);
            Set<Long> mroMainBillEntryIds = new HashSet<>(16);
            // An entry whose mainbillentity is neither stock entity adds no ids here. Its order
            // line is therefore never loaded, and the later lookup reports that order as missing.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            mainBillEntryIds.add(entryObj.getLong("mainbillentryid"));
                            manuEntryIds.add(entryObj.getLong("manuentryid"));
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroMainBillEntryIds.add(entryObj.getLong("mainbillentryid"));
                            mroManuEntryIds.add(entryObj.getLong("manuentryid"));
                        }
                    }
                }

            }
            // Both queries share one key space of order-line ids held as strings. On an equal id,
            // the pom_mroorder row replaces the pom_mftorder row.
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryIds, "pom_mftorder");
            mftOrder.putAll(getMftOrder(mroManuEntryIds, "pom_mroorder"));

            switch(operate) {
                case "audit":
                    // The stock map is looked up below by the entry's mainbillentryid as a string.
                    // On equal keys, pom_mrostock rows override pom_mftstock rows.
                    Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryIds, "pom_mftstock");
                    mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryIds, "pom_mrostock"));

                    // An order-line bizstatus of B, C or D blocks audit only for bills whose
                    // isvirtualbill flag is false. Virtual bills skip only this check and still
                    // face the quantity rule.
                    Set<String> orderBizStatus = Sets.newHashSet("B", "C", "D");
                    for (int i = 0; i < dataEntities.length; i++) {
                        DynamicObject obj = dataEntities[i].getDataEntity();
                        for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                            DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                            // A zero manubillid is reported before any order lookup, and every
                            // other check for that row is skipped.
                            if (0L == entryObj.getLong("manubillid")) {
                                addErrorMessage(dataEntities[i],
                                        String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空，请检查数据的正确性。", "MFTReqOutBillValidator_14", "scmc-mm-mdc"), j + 1));
                            } else {
                                // The order line is found through manuentryid, the line id, not
                                // through manubillid.
                                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                                if (manuObj == null) {
                                    addErrorMessage(dataEntities[i],
                                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不存在，不允许审核。", "MFTReqOutBillValidator_15", "scmc-mm-mdc"), j + 1));
                                } else if (!"C".equals(manuObj.get("billstatus"))) {
                                    addErrorMessage(dataEntities[i],
                                            String.format(ResManager.loadKDString("第[%1$s}]行分录生产工单不为审核状态，不允许审核。", "MFTReqOutBillValidator_16", "scmc-mm-mdc"), j + 1));
                                } else {
                                    String bizStatus = manuObj.get("bizstatus");
                                    if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
                                        addErrorMessage(dataEntities[i],
                                                String.format(ResManager.loadKDString("第[%1$s]行分录生产工单业务状态为：挂起/关闭，不允许审核。", "MFTReqOutBillValidator_17", "scmc-mm-mdc"), j + 1));
                                    }

                                    // The quantity rule needs the transceiver type from the bill's
                                    // inventory scheme. When that type is null, the row passes
                                    // without any source or quantity check.
                                    DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                                    if (transObj != null) {
                                        // The full record is loaded from cache by primary key and
                                        // entity name, and the bizdirection and transceiver values
                                        // below are read from it.
                                        transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                                        if (null != entryObj.getString("mainbillentity") && !"".equals(entryObj.getString("mainbillentity"))) {
                                            Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
                                            // If no stock entry was loaded for the row, the
                                            // quantity check is skipped and continue moves on to
                                            // the bill's next entry.
                                            if (null == stockObj) {
                                                continue;
                                            }
                                            BigDecimal actQty = (BigDecimal)stockObj.get("stockentry.actissueqty");
                                            BigDecimal rejQty = (BigDecimal)stockObj.get("stockentry.rejectedqty");
                                            BigDecimal feedQty = (BigDecimal)stockObj.get("stockentry.feedingqty");
                                            // Once bizdirection is 1, the first parenthesised test
                                            // always holds. The rule therefore fires when
                                            // iscannegative is exactly false, bizdirection is 1,
                                            // transceiver is 0, and baseqty + rejectedqty −
                                            // feedingqty exceeds actissueqty. For example, 30 + 5
                                            // − 10 = 25 > 20 fails, while actissueqty 25 passes.
                                            // An iscannegative of null does not equal FALSE, so no
                                            // error is raised.
                                            if ((!"B".equals(stockObj.get("stockentry.overissuecontrl")) || !"0".equals(transObj.getString("bizdirection")) || !"1".equals(transObj.getString("transceiver"))) && Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative")) && "1".equals(transObj.getString("bizdirection")) && "0".equals(transObj.getString("transceiver")) &&
                                                    entryObj.getBigDecimal("baseqty").add(rejQty)
                                                            .subtract(feedQty).compareTo(actQty) > 0)
                                                addErrorMessage(dataEntities[i],
                                                        String.format(ResManager.loadKDString("第[%1$s]行分录退料数量[%2$s]-组件清单补料数量[%3$s]超过组件清单实发数量[%4$s]，不允许审核。", "MFTReqOutBillValidator_19", "scmc-mm-mdc"), j + 1, entryObj
                                                                .getBigDecimal("baseqty").stripTrailingZeros()
                                                                .toPlainString(), feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString()));
                                        } else {
                                            // This error is reached only for a row whose order
                                            // line passed the status checks and whose bill has a
                                            // transceiver type.
                                            addErrorMessage(dataEntities[i],
                                                    String.format(ResManager.loadKDString("第[%1$s]行分录来源单据为空，请检查数据的正确性。", "MFTReqOutBillValidator_18", "scmc-mm-mdc"), j + 1));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Unaudit reuses the order map but not the stock map. Operation keys other than
                // audit and unaudit add no errors.
                case "unaudit":
                    checkPomMftOrder(mftOrder);
                    break;
            }

        }
    }

    /**
     * Repeats the audit checks for an empty manubillid, a missing order line and a billstatus
     * other than C, then rejects any row whose order line does not have both bizstatus A and
     * planstatus C. For example, bizstatus A with planstatus B fails. The message inserts the bill
     * type from entityKey twice, plus the order's billno and the line seq.
     */
    private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                if (0L == entryObj.getLong("manubillid")) {
                    addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空,请检查数据的正确性。", "MFTReqOutBillValidator_20", "scmc-mm-mdc"), j + 1));
                } else {
                    Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                    if (manuObj == null) {
                        addErrorMessage(dataEntities[i], String.format(ResManager
                                .loadKDString("第[%1$s]行分录生产工单不存在，不允许审核。", "MFTReqOutBillValidator_15", "scmc-mm-mdc"), j + 1));
                    } else if (!"C".equals(manuObj.get("billstatus"))) {
                        addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第[%1$s}]行分录生产工单不为审核状态,不允许审核!", "MFTReqOutBillValidator_21", "scmc-mm-mdc"), j + 1));
                    } else if (!StringUtils.equals("A", manuObj.get("bizstatus")) || !StringUtils.equals("C", manuObj.get("planstatus"))) {
                        String format = String.format(ResManager.loadKDString("%1$s对应的生产工单%2$s第%3$s行的计划状态不为下达且业务状态不为正常，%4$s反审核失败。",
                                "MFTReqOutBillValidator_22",
                                "scmc-mm-mdc"),
                                BillTypeEnum.getValue(entityKey),
                                manuObj.get("billno"),
                                manuObj.get("seq"),
                                BillTypeEnum.getValue(entityKey));
                        addErrorMessage(dataEntities[i], format);
                    }
                }
            }
        }
    }

    /**
     * Queries entity for lines whose treeentryentity.id is in manuEntryIds and returns one map per
     * line, keyed by that id as a string. Header fields such as billno and billstatus are repeated
     * in each line's map. Only seven of the selected fields are copied, with bizstatus, planstatus
     * and seq stored under short keys. The DataSet is closed by try-with-resources.
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryIds, String entity) {
        String algoKey = "queryMftOrder";
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus";
        Map<String, Map<String, String>> map = new HashMap(256);
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[] { qFilter }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> rowMap = new HashMap(16);
                rowMap.put("id", row.getString("id"));
                rowMap.put("billno", row.getString("billno"));
                rowMap.put("billstatus", row.getString("billstatus"));
                rowMap.put("treeentryentity.id", row.getString("treeentryentity.id"));
                rowMap.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                rowMap.put("planstatus", row.getString("treeentryentity.planstatus"));
                rowMap.put("seq", row.getString("treeentryentity.seq"));
                map.put(row.getString("treeentryentity.id"), rowMap);
            }
        }
        return map;
    }
}
