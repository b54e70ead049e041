// Stand-in for the host's AbstractValidator: a check over the objects of an operation that records its messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateContext validateContext;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
        validateResult.setValidatorKey(getClass().getName());
        validateContext.getValidateResults().addValidateError(getClass().getName() + "@" + hashCode(), validateResult);
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    private void add(ExtendedDataEntity entity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(message, level, entity.getDataEntity().getPkValue());
        info.setDataEntityIndex(entity.getDataEntityIndex());
        validateResult.getAllErrorInfo().add(info);
        if (level != ErrorLevel.Warning) {
            validateResult.setSuccess(false);
        }
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Warning);
    }
}
