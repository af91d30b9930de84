// Stand-in for the platform's operation event before the transaction: the bills that passed validation.
package kd.bos.entity.plugin.args;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends EventObject {

    private final DynamicObject[] dataEntities;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey);
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
