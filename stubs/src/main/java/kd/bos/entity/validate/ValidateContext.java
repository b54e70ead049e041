// Stand-in for the host's ValidateContext: what validators of one operation share.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType subEntityType;
    private final ValidateResultCollection validateResults;

    public ValidateContext(MainEntityType subEntityType, ValidateResultCollection validateResults) {
        this.subEntityType = subEntityType;
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }

    public Object getSubEntityType() {
        return subEntityType;
    }
}
