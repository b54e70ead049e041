// Stand-in for the host's AfterOperationArgs: the objects after the transaction was committed.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> selectedRows) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.selectedRows = selectedRows;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
