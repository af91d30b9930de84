// Stand-in for the platform's operation message: one error or warning about one bill.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
