// Stand-in for the result of a BOTP push: success, message, reports per source bill and the target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private String message = "";
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return message.isEmpty() && !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
