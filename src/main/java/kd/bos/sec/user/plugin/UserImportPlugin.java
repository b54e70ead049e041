/*
 * Checks the user type of each bill in a bos_user batch import before the bills are saved. For
 * each bill, the usertypes object names the property that identifies the type (importprop) and
 * carries its value under that key. checkUserType(String, Object) looks the value up among
 * bos_usertype records and returns an error message or an empty string. Bills with an error are
 * logged at their start index, counted as failed and removed from the list, so the base class
 * saves only the rest.
 */
package kd.bos.sec.user.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // This runs before super.beforeSave, so the base class receives the list with failing
        // bills already removed.
        checkUserType(billdatas, logger);
        super.beforeSave(billdatas, logger);
    }

    /**
     * 引入人员：人员档案用户类型控制--引入时校验
     * 
     * @param billdatas
     * @param logger
     */
    private void checkUserType(List<ImportBillData> billdatas, ImportLogger logger) {
        if (CollectionUtils.isEmpty(billdatas)) {
            return;
        }
        int count = billdatas.size();
        Map<Object, String> userTypeErrorMap = new HashMap<>(count);
        List<ImportBillData> errorBillDataList = new ArrayList<>(count);
        for (ImportBillData billData : billdatas) {
            JSONObject data = billData.getData();
            JSONObject userTypes = data.getJSONObject("usertypes");
            // Bills without usertypes, without importprop, or without a value under the importprop
            // key pass through unchecked.
            if (StringUtils.isBlank(userTypes)) {
                continue;
            }
            Object importprop = userTypes.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                continue;
            }
            Object userType = userTypes.get(importprop.toString());
            if (StringUtils.isBlank(userType)) {
                continue;
            }
            // Results are cached per type value, including the empty string returned for a valid
            // type, so the null test separates "not yet checked" from "valid"; for example, 500
            // bills with the same type value cause one lookup.
            String errorMsg = userTypeErrorMap.get(userType);
            if (errorMsg == null) {
                errorMsg = checkUserType(importprop.toString(), userType);
                userTypeErrorMap.put(userType, errorMsg);
            }
            if (StringUtils.isNotBlank(errorMsg)) {
                errorBillDataList.add(billData);
                Object number = data.get("number");
                if (StringUtils.isNotBlank(number)) {
                    // Prefixes the bill's number when present; number U001 gives "U001:" followed
                    // by the message.
                    errorMsg = number + ":" + errorMsg;
                }
                logger.log(billData.getStartIndex(), errorMsg);
                logger.fail();
            }
        }
        // Removal happens after the loop, because removing during the for-each over billdatas
        // would break the iteration.
        billdatas.removeAll(errorBillDataList);
    }

    private String checkUserType(String checkProperty, Object checkValue) {
        // Only id, number and name are checked; any other importprop returns an empty string,
        // meaning no error.
        if ("id".equals(checkProperty) || "number".equals(checkProperty) || "name".equals(checkProperty)) {
            // Besides matching the value, the user type must have category 1 and be enabled and
            // visible.
            QFilter categoryFilter = new QFilter("category", "=", "1");
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
            QFilter numberFilter;
            if ("id".equals(checkProperty)) {
                // id is matched as a Long; a non-numeric id matches no user type.
                try {
                    numberFilter = new QFilter(checkProperty, "=", Long.valueOf(checkValue.toString()));
                } catch (NumberFormatException e) {
                    return UserMessage.getMessage("M00070");
                }
            } else {
                numberFilter = new QFilter(checkProperty, "=", checkValue);
            }
            QFilter[] filters = { categoryFilter, enableFilter, visibleFilter, numberFilter };
            DynamicObject userTypeObj =
                    BusinessDataServiceHelper.loadSingleFromCache("bos_usertype", "id", filters);
            if (userTypeObj == null) {
                // No matching user type, including an id that is not numeric, gives M00070; a
                // match whose primary key is 6 gives M00072 instead.
                return UserMessage.getMessage("M00070");
            }
            if ("6".equals(userTypeObj.getPkValue().toString())) {
                return UserMessage.getMessage("M00072");
            }
        }
        return "";
    }
}
