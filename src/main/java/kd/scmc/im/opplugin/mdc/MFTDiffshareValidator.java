/*
 * Blocks a manual unaudit of a bill when any of its entries came from the shortage-sharing bill,
 * so that such bills can only be reversed from that bill. The check runs only for operate key
 * unaudit when the option variable ismanual is the string true, and it adds one error per matching
 * billentry row, using the row's seq.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 缺料分摊生成的领退料单校验：只能在缺料分摊单上撤销生成，不允许手工反审核
 */
public class MFTDiffshareValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!"unaudit".equals(getOperateKey()) || !"true".equals(getOption().getVariableValue("ismanual", "false"))) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("billentry")) {
                // Rows are matched by their srcbillentity key, so entries from other sources on
                // the same bill do not raise errors.
                if ("im_mdc_backdifshare".equals(entry.getString("srcbillentity"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录由缺料分摊生成，不允许手工反审核，请在缺料分摊单撤销生成。",
                            "MFTDiffshareValidator_0", "scmc-mm-mdc"), entry.getInt("seq")));
                }
            }
        }
    }
}
