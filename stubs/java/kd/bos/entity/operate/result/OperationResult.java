// Stand-in for the platform's operation result: success, the bills done, and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getInfos());
        all.addAll(errors);
        return all;
    }

    public void addError(Object pkValue, String message) {
        errors.add(new OperateErrorInfo(pkValue, message));
    }
}
