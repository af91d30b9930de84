// Stand-in for the platform's operation event after the transaction was committed.
package kd.bos.entity.plugin.args;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends EventObject {

    private final DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> selectedRows) {
        super(operationKey);
        this.dataEntities = dataEntities;
        this.selectedRows = selectedRows;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public String getOperationKey() {
        return (String) getSource();
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
