// Stand-in for the arguments of afterImportData: the imported source data, cancel flag and messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void addCancelMessage(int rowIndex, int entryRowIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
