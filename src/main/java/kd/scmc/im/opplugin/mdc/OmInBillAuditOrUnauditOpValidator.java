/*
 * Runs before audit or unaudit of an outsourced completion receipt and checks each entry against
 * the outsourced work order row it points to. One query reads the order rows for all selected
 * bills, keyed by order row id, and each entry is then looked up in that map. The checks run in
 * order and only the first failing one is reported for a row: order row missing, order billstatus
 * not C, or row bizstatus not A.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.ManuFactureorderInwarehsBillValidator;

/**
 * 委外完工入库单审核/反审核：关联的委外工单行须存在、已审核且业务状态正常
 */
public class OmInBillAuditOrUnauditOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The validator acts only on this entity key and returns at once for any other.
        if (!"im_mdc_omcmplinbill".equals(entityKey)) {
            return;
        }
        // Ids are gathered from every bill at once, including 0 for entries without an order link,
        // so one query serves the whole batch.
        Set<Long> manuEntryIds = ManuFactureorderInwarehsBillValidator.getManuEntryIds(dataEntities);
        Map<Long, DynamicObject> orderRows = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("om_mftorder", "billno,billstatus,treeentryentity.id,treeentryentity.bizstatus",
                new QFilter[]{new QFilter("treeentryentity.id", "in", manuEntryIds)})) {
            orderRows.put(row.getLong("treeentryentity.id"), row);
        }
        String opName = OperateEnum.getValue(getOperateKey());
        for (int i = 0; i < dataEntities.length; i++) {
            int j = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                j++;
                // Entries with no linked order row id are not checked.
                if (entry.getLong("manuentryid") == 0L) {
                    continue;
                }
                DynamicObject orderRow = orderRows.get(entry.getLong("manuentryid"));
                if (orderRow == null) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外工单不存在，%2$s失败。",
                            "OmInBillAuditOrUnauditOpValidator_0", "scmc-mm-mdc"), j, opName));
                } else if (!"C".equals(orderRow.getString("billstatus"))) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外工单%2$s不为审核状态，%3$s失败。",
                            "OmInBillAuditOrUnauditOpValidator_1", "scmc-mm-mdc"), j, orderRow.getString("billno"), opName));
                } else if (!"A".equals(orderRow.getString("treeentryentity.bizstatus"))) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外工单%2$s业务状态为挂起/关闭，%3$s失败。",
                            "OmInBillAuditOrUnauditOpValidator_2", "scmc-mm-mdc"), j, orderRow.getString("billno"), opName));
                }
            }
        }
    }
}
