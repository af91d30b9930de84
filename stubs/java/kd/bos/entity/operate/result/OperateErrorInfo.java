// Stand-in for the platform's operation message implementation (an error or warning about one bill).
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
