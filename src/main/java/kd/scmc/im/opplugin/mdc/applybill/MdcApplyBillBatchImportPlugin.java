/*
 * Customises the batch import of apply bills. New imports are the default, one extra panel key is
 * added to the locked controls, and each bill is checked before it is saved. beforeSave walks the
 * import batch with an iterator and reads every mapped header column. A bill whose billstatus is
 * not "A" is removed from the list, logged as failed, and all of its source rows are counted. Any
 * exception during the check also removes the bill and counts its rows. Bills that survive are
 * then saved by the parent plugin.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MdcApplyBillBatchImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(MdcApplyBillBatchImportPlugin.class);

    public String getDefaultImportType() {
        // New is the default import type, so the import starts by creating bills rather than
        // updating existing ones.
        return ImportStartData.ImportStartTypeEnum.NEW.getType();
    }

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        // Adds the panel key to the list that the parent returns, so that control is locked
        // together with the parent's defaults.
        defaultLockUIs.add("flexpanelap6");
        return defaultLockUIs;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bill data is not checked and stays in the list unchanged.
            if (!bill.isEmpty()) {
                try {

                    int startIndex = bill.getStartIndex();
                    JSONObject data = bill.getData();
                    ImportEntityMapping mapping = bill.getEntityMapping();

                    for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                        String fieldKey = col.getKey();
                        ImportEntityMapping.ColInfo colInfo = col.getValue();
                        String displayName = colInfo.getDisplayName();
                        colInfo.getProperty();

                        Object val = data.get(fieldKey);
                        if ("billstatus".equals(fieldKey)) {
                            // Only "A" is accepted. Any other value, including a missing one,
                            // rejects the whole bill, because "A".equals(null) is false.
                            if (!"A".equals(val)) {
                                logger.log(startIndex, String.format(ResManager.loadKDString("%1$s填写不正确，不允许直接引入非暂存状态的单据，请修改后重新引入",
                                        "MdcApplyBillBatchImportPlugin_0", "scmc-mm-mdc"), displayName));
                                // Removing the bill through the iterator drops it from the list
                                // that goes on to be saved.
                                it.remove();
                                logger.fail();
                                // The count covers every source row the bill spanned. With a start
                                // of 5 and an end of 7 it counts 3 failed rows.
                                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            }
                        }
                        if ("org".equals(fieldKey)) {
                            
                        }
                    }

                    ImportEntityMapping stockEntryMapping = mapping.getEntries().get("billentry");
                    JSONArray rows = data.getJSONArray("billentry");
                    // Bills without entry rows end their check here and stay in the batch.
                    if (rows == null || rows.isEmpty()) {
                        continue;
                    }
                    Iterator<Object> iterator = rows.iterator();
                    while (iterator.hasNext()) {
                        JSONObject dataObj = (JSONObject) iterator.next();
                        for (Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols()
                                .entrySet()) {
                            String key = col.getKey();
                            
                        }
                        
                    }
                    
                } catch (Throwable throwable) {
                    log.error(throwable);
                    // A system parameter decides whether the import log shows the full exception
                    // or a generic message. The server log always gets the error.
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        logger.log(bill.getStartIndex(), throwable);
                    } else {
                        logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析",
                                "MdcApplyBillBatchImportPlugin_1", "scmc-mm-mdc"));
                    }
                    // An exception during the check drops the bill and counts its rows in the same
                    // way as a status error.
                    it.remove();
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                }
            }
        }
    }

}
