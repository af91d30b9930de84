// Stand-in for the Cosmic import event (kd.bos.entity.datamodel.events.ImportDataEventArgs): one imported bill's source data.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int index, int row, String message) {
        cancelMessages.add(row + ": " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
