// Stand-in for the host's OperationResult: success, the keys that succeeded, validation results and messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success && getAllErrorOrValidateInfo().isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    /** The operation's errors and the validators' errors (warnings left out). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
            if (info.getLevel() != kd.bos.entity.validate.ErrorLevel.Warning) {
                all.add(info);
            }
        }
        return all;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", message=" + message + ", successPkIds=" + successPkIds
            + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
