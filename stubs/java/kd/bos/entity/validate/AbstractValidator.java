// Stand-in for the platform's operation validator base: checks bills and records errors per bill.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    protected String entityKey;

    private String operateKey;
    private OperateOption option;
    private ValidateResultCollection result;

    /** Set by the operation pipeline before validate(). */
    public void setContext(String entityKey, String operateKey, OperateOption option,
            ExtendedDataEntity[] dataEntities, ValidateResultCollection result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.add(dataEntity.getDataEntity(), message, true);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        result.add(dataEntity.getDataEntity(), message, false);
    }
}
