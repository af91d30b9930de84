/*
 * Blocks an audit when a manually added entry row that is not of product type C and has an empty
 * manuentry does not point, through manuentryid, at a pom_mftorder row of product type C. One
 * query collects the ids of those type-C order rows for the entry rows of every bill. Each entry
 * row is then checked against that set.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工入库单审核：手工新增的联副产品行须关联到生产工单的主产品行，审核时才能回写到该工单
 */
public class ManuFactureorderInwarehsJoinProductValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"im_mdc_mftmanuinbill".equals(entityKey) || !"audit".equals(getOperateKey())) {
            return;
        }
        Set<Long> manuEntryIds = ManuFactureorderInwarehsBillValidator.getManuEntryIds(dataEntities);
        QFilter filter = new QFilter("treeentryentity.id", "in", manuEntryIds);
        // Only type-C order rows enter mainRowIds, so an id that points at a row of another type
        // fails just as a missing id does.
        filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
        Set<Long> mainRowIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", new QFilter[]{filter})) {
            mainRowIds.add(row.getLong("treeentryentity.id"));
        }
        for (int i = 0; i < dataEntities.length; i++) {
            int j = 0;
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                j++;
                // All three conditions must hold for a row to be checked. A row that fails any of
                // them is never checked.
                boolean joinProduct = entry.getBoolean("isadd") && !"C".equals(entry.getString("producttype"))
                        && StringUtils.isEmpty(entry.getString("manuentry"));
                if (joinProduct && !mainRowIds.contains(entry.getLong("manuentryid"))) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行联副产品未关联生产工单的主产品行，不允许审核。",
                            "ManuFactureorderInwarehsJoinProductValidator_0", "scmc-mm-mdc"), j));
                }
            }
        }
    }
}
