/*
 * Before audit or unaudit of a completion receipt, checks each entry against its production work
 * order row. The entry must name an order, the row must exist, the order must be in billstatus C,
 * and the row must have bizstatus A and planstatus C. On audit, for product type C rows whose
 * order row has iscontrolqty set, the booked receipts plus this entry must not exceed inwarmax.
 * One query fetches all order rows for the batch, and they are looked up by row id; per entry only
 * the first failing check is reported. getManuEntryIds is public static and is also called by
 * OmInBillAuditOrUnauditOpValidator.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * 完工入库单审核/反审核：校验生产工单存在、已审核、业务状态正常且已下达，控制入库数量时不超过入库上限
 */
public class ManuFactureorderInwarehsBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"im_mdc_mftmanuinbill".equals(entityKey)) {
            return;
        }
        String operate = getOperateKey();
        Set<Long> manuEntryIds = getManuEntryIds(dataEntities);
        Map<Long, DynamicObject> orderRows = getOrderRows(manuEntryIds);
        String opName = OperateEnum.getValue(operate);
        for (int i = 0; i < dataEntities.length; i++) {
            int j = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                j++;
                // Presence is tested on manubillid, but the lookup below uses manuentryid. An
                // entry that has an order id but whose row id matches no queried row is reported
                // as order not found.
                if (entry.getLong("manubillid") == 0L) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空，请检查数据的正确性。",
                            "ManuFactureorderInwarehsBillValidator_0", "scmc-mm-mdc"), j));
                    continue;
                }
                DynamicObject orderRow = orderRows.get(entry.getLong("manuentryid"));
                if (orderRow == null) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不存在，%2$s失败。",
                            "ManuFactureorderInwarehsBillValidator_1", "scmc-mm-mdc"), j, opName));
                } else if (!"C".equals(orderRow.getString("billstatus"))) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单%2$s不为审核状态，%3$s失败。",
                            "ManuFactureorderInwarehsBillValidator_2", "scmc-mm-mdc"), j, orderRow.getString("billno"), opName));
                } else if (!"A".equals(orderRow.getString("treeentryentity.bizstatus"))
                        || !"C".equals(orderRow.getString("treeentryentity.planstatus"))) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单%2$s第%3$s行的计划状态不为下达或业务状态不为正常，%4$s失败。",
                            "ManuFactureorderInwarehsBillValidator_3", "scmc-mm-mdc"), j, orderRow.getString("billno"),
                            orderRow.getString("treeentryentity.seq"), opName));
                } else if ("audit".equals(operate) && "C".equals(entry.getString("producttype"))
                        && orderRow.getBoolean("treeentryentity.iscontrolqty")) {
                    // Sum of quainwaqty, waitcheckqty, unquainwaqty and scrinwaqty on the order
                    // row plus this entry's baseqty. For example, 50+10+5+5+20 = 90 against a
                    // limit of 100 passes.
                    BigDecimal inQty = orderRow.getBigDecimal("treeentryentity.quainwaqty")
                            .add(orderRow.getBigDecimal("treeentryentity.waitcheckqty"))
                            .add(orderRow.getBigDecimal("treeentryentity.unquainwaqty"))
                            .add(orderRow.getBigDecimal("treeentryentity.scrinwaqty"))
                            .add(entry.getBigDecimal("baseqty"));
                    BigDecimal inwarmax = orderRow.getBigDecimal("treeentryentity.inwarmax");
                    // Equal to the limit passes. Each entry is checked alone, so two entries of 60
                    // on one order row with nothing booked and a limit of 100 both pass.
                    if (inQty.compareTo(inwarmax) > 0) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录累计入库数量%2$s超过生产工单%3$s第%4$s行的入库上限%5$s，不允许审核。",
                                "ManuFactureorderInwarehsBillValidator_4", "scmc-mm-mdc"), j, inQty.stripTrailingZeros().toPlainString(),
                                orderRow.getString("billno"), orderRow.getString("treeentryentity.seq"),
                                inwarmax.stripTrailingZeros().toPlainString()));
                    }
                }
            }
        }
    }

    /**
     * 单据分录关联的工单分录id
     */
    public static Set<Long> getManuEntryIds(ExtendedDataEntity[] dataEntities) {
        // Entries without an order row add 0, so the set can contain 0, and the query includes it.
        Set<Long> manuEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("billentry")) {
                manuEntryIds.add(entry.getLong("manuentryid"));
            }
        }
        return manuEntryIds;
    }

    private Map<Long, DynamicObject> getOrderRows(Set<Long> manuEntryIds) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        String fields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.bizstatus,"
                + "treeentryentity.planstatus,treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.quainwaqty,"
                + "treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty";
        for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", fields,
                new QFilter[]{new QFilter("treeentryentity.id", "in", manuEntryIds)})) {
            // The query returns one row per matching order row with header fields repeated, and
            // each row id is stored once.
            map.put(row.getLong("treeentryentity.id"), row);
        }
        return map;
    }
}
