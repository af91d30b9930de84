// Stand-in for the platform's operation event inside the transaction, before the operation's own effect.
package kd.bos.entity.plugin.args;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends EventObject {

    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey);
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public String getOperationKey() {
        return (String) getSource();
    }
}
