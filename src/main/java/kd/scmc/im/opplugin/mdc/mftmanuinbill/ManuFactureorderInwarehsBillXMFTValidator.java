/*
 * Blocks the audit of an im_mdc_mftmanuinbill bill when
 * MftReqOutBillUtil.getXmftOrderByManuEntryId returns a pom_xmftorder record for the work-order
 * row of any entry row. The code first gathers the manuentryid values of every bill, so that one
 * lookup serves them all. It then checks each row again and adds one error for each matching row.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 完工入库单审核：对应的生产工单行存在未审核的生产工单变更单时不允许审核
 */
public class ManuFactureorderInwarehsBillXMFTValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only the audit operation of this entity is checked. Any other entity or operation passes
        // without a lookup.
        if (!"im_mdc_mftmanuinbill".equals(entityKey) || !"audit".equals(getOperateKey())) {
            return;
        }
        // A set means that rows sharing a work-order row are looked up once. Ids stay strings
        // because the map below is keyed by getString of the same field.
        Set<String> manuEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                manuEntryIds.add(entry.getString("manuentryid"));
            }
        }
        Map<String, Map<String, String>> xmftOrders = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds, "pom_xmftorder");
        for (int i = 0; i < dataEntities.length; i++) {
            int j = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                // j is the 1-based row number shown in the message, so the third row gives [3].
                j++;
                Map<String, String> xmftOrder = xmftOrders.get(entry.getString("manuentryid"));
                if (xmftOrder != null) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录对应的生产工单变更单%2$s未审核，不允许审核。",
                            "ManuFactureorderInwarehsBillXMFTValidator_0", "scmc-mm-mdc"), j, xmftOrder.get("billno")));
                }
            }
        }
    }
}
