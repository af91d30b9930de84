// Stand-in for the Cosmic form operation (kd.bos.form.operate.FormOperate): the source of the before/after operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class FormOperate {

    private final String operateKey;
    private final OperateOption option;

    protected FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
