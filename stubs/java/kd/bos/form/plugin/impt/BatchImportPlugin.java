// Stand-in for the batch import plug-in base: import type, locked UI parts, and the hook before the bills are saved.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.ImportStartData;

public class BatchImportPlugin {

    public String getDefaultImportType() {
        return ImportStartData.ImportStartTypeEnum.NEW.getType();
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
