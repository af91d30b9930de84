/*
 * Rejects any requisition bill entry that is flagged both isadd and isrework.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 生产领料单校验：返工物料明细不允许组件外领料
 *
 */
public class MFTReqOutIsReWorkValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(MFTReqOutIsReWorkValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Every offending entry is reported, so a bill with two such rows gets two messages.
        // Entries with only one of the two flags pass.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject reqBill = dataEntity.getDataEntity();
            DynamicObjectCollection reqBillEntrys = reqBill.getDynamicObjectCollection("billentry"); // 行分录
            for (DynamicObject reqBillEntry : reqBillEntrys) {
                boolean isAdd = reqBillEntry.getBoolean("isadd");
                boolean isRework = reqBillEntry.getBoolean("isrework");
                if (isAdd && isRework) {
                    // The row number comes from the entry's own seq field, not from its position
                    // in the collection.
                    String info = String.format(ResManager.loadKDString("第%1$s行为返工物料明细，不允许组件外领料。", "MFTReqOutIsReWorkValidator_1", "scmc-mm-mdc"), reqBillEntry.getString("seq"));
                    addErrorMessage(dataEntity, info);
                }
            }
        }
    }
}
