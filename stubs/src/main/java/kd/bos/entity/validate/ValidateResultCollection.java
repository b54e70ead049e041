// Stand-in for the host's ValidateResultCollection: the results of all validators of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final Map<String, ValidateResult> results = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        ValidateResult existing = results.get(key);
        if (existing == null) {
            results.put(key, result);
        } else if (existing != result) {
            existing.getAllErrorInfo().addAll(result.getAllErrorInfo());
            existing.setSuccess(existing.isSuccess() && result.isSuccess());
        }
    }

    /** Every message of every validator. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : results.values()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    /** Indexes of the objects with an error or fatal error. */
    public HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> indexes = new HashSet<>();
        for (OperateErrorInfo info : getAllErrorInfo()) {
            if (info.getLevel() != ErrorLevel.Warning) {
                indexes.add(info.getDataEntityIndex());
            }
        }
        return indexes;
    }

    public boolean hasFatalError() {
        for (OperateErrorInfo info : getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.FatalError) {
                return true;
            }
        }
        return false;
    }
}
