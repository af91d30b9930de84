/*
 * Restores missing source links on a target bill's entry rows. A row number stored on each row is
 * matched to a row of the source bill found by bill number. The target is saved only when at least
 * one link was added.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修复单据行与源单行的关联关系
 */
public class MftRowLinkUtils {

    /**
     * 目标单的行关联为空时，按行上记录的源单行号，关联到单据编号为 srcBillNo 的源单分录行
     *
     * @param targetEntity   目标单据
     * @param targetEntryKey 目标分录
     * @param srcEntity      源单
     * @param srcEntryKey    源单分录
     * @param srcRowSeqField 目标行上记录源单行号的字段
     * @param targetBillId   目标单id
     * @param srcBillNo      源单编号
     */
    public static void fixRowLink(String targetEntity, String targetEntryKey, String srcEntity, String srcEntryKey,
                                  String srcRowSeqField, Object targetBillId, String srcBillNo) {
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcEntity, "id,billno," + srcEntryKey + ".seq",
                new QFilter[]{new QFilter("billno", "=", srcBillNo)});
        DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntity);
        // If either bill is missing, the call ends with no change.
        if (srcBill == null || targetBill == null) {
            return;
        }
        // The link record needs the table id of the source entry, which is read from the
        // conversion metadata.
        Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(srcEntity, srcEntryKey).getTableId();
        boolean fixed = false;
        for (DynamicObject row : targetBill.getDynamicObjectCollection(targetEntryKey)) {
            DynamicObjectCollection linkRows = row.getDynamicObjectCollection(targetEntryKey + "_lk");
            // Only rows with no link and a manubill equal to srcBillNo are repaired, so a second
            // run adds no duplicate links.
            if (!linkRows.isEmpty() || !srcBillNo.equals(row.getString("manubill"))) {
                continue;
            }
            String srcSeq = row.getString(srcRowSeqField);
            for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(srcEntryKey)) {
                // seq is compared as text, so a stored "3" matches source row seq 3; the first
                // match wins.
                if (String.valueOf(srcRow.get("seq")).equals(srcSeq)) {
                    DynamicObject link = linkRows.addNew();
                    link.set("stableid", srcTableId);
                    link.set("sbillid", srcBill.getPkValue());
                    link.set("sid", srcRow.getPkValue());
                    fixed = true;
                    break;
                }
            }
        }
        if (fixed) {
            SaveServiceHelper.save(new DynamicObject[]{targetBill});
        }
    }
}
