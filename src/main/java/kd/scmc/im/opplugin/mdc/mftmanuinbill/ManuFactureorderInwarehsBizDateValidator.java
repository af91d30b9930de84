/*
 * Blocks an audit when an entry row's business date falls on a calendar day before the transmit
 * time of the pom_mftorder row it points to. One query fetches the order rows for the ids from
 * ManuFactureorderInwarehsBillValidator.getManuEntryIds across all bills. Each entry row is then
 * matched by scanning the whole result, so the work grows with entry rows times order rows.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 完工入库单审核：业务日期不能早于生产工单行的下达日期
 */
public class ManuFactureorderInwarehsBizDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"im_mdc_mftmanuinbill".equals(entityKey) || !"audit".equals(getOperateKey())) {
            return;
        }
        Set<Long> manuEntryIds = ManuFactureorderInwarehsBillValidator.getManuEntryIds(dataEntities);
        QFilter filter = new QFilter("treeentryentity.id", "in", manuEntryIds);
        DynamicObject[] orderRows = QueryServiceHelper.query("pom_mftorder",
                "billno,treeentryentity.id,treeentryentity.seq,treeentryentity.transmittime", new QFilter[]{filter})
                .toArray(new DynamicObject[0]);
        for (int i = 0; i < dataEntities.length; i++) {
            Date bizTime = dataEntities[i].getDataEntity().getDate("biztime");
            // A bill without a business date is skipped entirely, and an order row without a
            // transmit time never blocks.
            if (bizTime == null) {
                continue;
            }
            int j = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                j++;
                for (DynamicObject orderRow : orderRows) {
                    Date transmitTime = orderRow.getDate("treeentryentity.transmittime");
                    // Both sides are truncated to the day first, so a time of day never blocks on
                    // its own. Biz at 08:00 on day 10 against transmit at 17:00 on day 10 passes.
                    // Biz at 23:59 on day 9 against 00:01 on day 10 fails.
                    if (orderRow.getLong("treeentryentity.id") == entry.getLong("manuentryid") && transmitTime != null
                            && DateUtils.truncate(bizTime, Calendar.DATE).before(DateUtils.truncate(transmitTime, Calendar.DATE))) {
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录的业务日期早于生产工单%2$s第%3$s行的下达日期，不允许审核。",
                                "ManuFactureorderInwarehsBizDateValidator_0", "scmc-mm-mdc"), j, orderRow.getString("billno"),
                                orderRow.getString("treeentryentity.seq")));
                    }
                }
            }
        }
    }
}
