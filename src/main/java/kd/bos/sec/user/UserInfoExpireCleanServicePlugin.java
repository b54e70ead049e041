/*
 * Clears the user fields listed in a cleaning scheme by setting them to null, on the user records
 * and on their history records. onPreparePropertys loads the scheme named by the operation
 * variable userinfocleanschemeid and keeps its field list, retain days, number and object in
 * instance fields. The validator and the clean steps then read those fields. The validator rejects
 * users whose scheme is missing, disabled, without a rule or not matched by its rule, and users
 * changed or disabled inside the retain window. Inside the transaction the fields are nulled and
 * saved while picture paths are collected; afterwards those image files are deleted and one
 * bos_user_clean record is saved per entity.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * <p>
 * 人员过期清除基础资料标准属性（头、分录）服务插件。
 * 采用清空字段值方式实现数据清除，对基础资料及历史表生效。
 */
public class UserInfoExpireCleanServicePlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(UserInfoExpireCleanServicePlugin.class);

    /**
     * Scheme field keys that bos_user can resolve, including entry fields; this stays empty when
     * the scheme id is blank or the scheme is not found.
     */
    private List<String> userInfoCleanFields;
    /**
     * Null until a scheme is loaded, which makes the validator skip the retain-day check;
     * otherwise it holds the scheme's retain days minus one.
     */
    private Integer userInfoRetainDays;
    private String userInfoSchemeNumber;
    private DynamicObject userInfoCleanSchemeObj;
    /**
     * Comma-joined clean fields, used as the select list when loading history rows; for fields a
     * and b it is "a,b".
     */
    private String strJoinerFields;
    /**
     * Picture paths gathered while nulling fields, deleted only after the transaction.
     */
    private List<String> filePaths = new ArrayList<>();

    private FileService imageFileService = FileServiceFactory.getImageFileService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator's retain check reads modifytime, disabledate and userdisabletime, so they
        // must be loaded with the entities.
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("disabledate");
        e.getFieldKeys().add("isforbidden");
        e.getFieldKeys().add("userdisabletime");
        e.getFieldKeys().add("modifytime");
        // An empty result is not cached as final, so a blank or unknown scheme id is queried again
        // on each call.
        if (CollectionUtils.isEmpty(userInfoCleanFields)) {
            userInfoCleanFields = queryUserInfoCleanSchemeFields();
        }
        StringJoiner sj = new StringJoiner(",");
        for (String field : userInfoCleanFields) {
            sj.add(field);
            e.getFieldKeys().add(field);
        }
        this.strJoinerFields = sj.toString();
        logger.info(sj.toString());
    }
   

    /**
     * 查询人员信息清除方案标准属性字段
     * @return List
     */
    private List<String> queryUserInfoCleanSchemeFields() {
        List<String> res = new ArrayList<>(10);
        String cleanSchemeId = this.getOption().getVariableValue("userinfocleanschemeid");
        if (StringUtils.isBlank(cleanSchemeId)) {
            return res;
        }
        // Long.valueOf throws on a non-numeric scheme id.
        DynamicObject userInfoCleanSchemeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(cleanSchemeId),"bos_user_infocleanscheme");
        if (userInfoCleanSchemeObj == null) {
            return res;
        }
        DynamicObjectCollection fieldDoc = userInfoCleanSchemeObj.getDynamicObjectCollection("fieldentry");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        for (DynamicObject fieldObj : fieldDoc) {
            String fieldNumber = fieldObj.getString("fieldnumber");
            // Unknown field numbers are dropped here, so later steps only handle keys that
            // bos_user resolves.
            if (mainEntityType.findProperty(fieldNumber) != null) {
                res.add(fieldNumber);
            }
        }
        // 留存天数按减一天处理
        this.userInfoRetainDays = userInfoCleanSchemeObj.getInt("retainday") - 1;
        this.userInfoSchemeNumber = userInfoCleanSchemeObj.getString("number");
        // Cached so matchCleanScheme can reuse it instead of loading the scheme again.
        this.userInfoCleanSchemeObj = userInfoCleanSchemeObj;
        return res;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserInfoExpireCleanValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // User rows are cleaned before history rows; both append to filePaths for the
        // post-transaction delete.
        cleanUserInfo(e);
        cleanUserInfoHistory(e);
    }

    /**
     * Runs after the transaction step and writes one audit record per entity carrying the scheme
     * id, the user pk, the current user and a shared timestamp.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        // Image files are deleted only after the transaction commits, so a rollback leaves the
        // files in place.
        deleteFileSource(filePaths);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_user_clean");
        List<DynamicObject> userCleanObjs = new ArrayList<>(e.getDataEntities().length);
        // The validator already rejects a blank scheme id, so this only throws on a non-numeric
        // value.
        Long userInfoMgrSchemeId = Long.valueOf(this.getOption().getVariableValue("userinfocleanschemeid"));
        long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp for the whole batch, so all records of a run share the same cleantime.
        Date now = new Date();

        for (DynamicObject userObj : e.getDataEntities()) {
            DynamicObject userCleanObj = new DynamicObject(mainEntityType);
            userCleanObj.set("userinfocleanschemeid", userInfoMgrSchemeId);
            userCleanObj.set("user", userObj.getPkValue());
            userCleanObj.set("cleaner", currUserId);
            userCleanObj.set("cleantime", now);
            userCleanObjs.add(userCleanObj);
        }
        // Skips the save when the operation carried no entities.
        if (!CollectionUtils.isEmpty(userCleanObjs)) {
            SaveServiceHelper.save(userCleanObjs.toArray(new DynamicObject[userCleanObjs.size()]));
        }
    }

    /**
     * 清除人员基础资料字段数据
     * @param e 操作事务开始前参数包
     */
    private void cleanUserInfo(BeginOperationTransactionArgs e) {
        if (ArrayUtils.isEmpty(e.getDataEntities())) {
            return;
        }
        // The first entity's type is used for all of them; a non-MainEntityType means nothing is
        // cleared and only an error is logged.
        DynamicObjectType dynamicObjectType = e.getDataEntities()[0].getDynamicObjectType();
        if (dynamicObjectType != null && dynamicObjectType instanceof MainEntityType) {
            cleanInfo(e.getDataEntities(), (MainEntityType) dynamicObjectType);
        } else {
            logger.error(String.format("清理基础资料数据失败：实体“%s”不存在。", "bos_user"));
        }
    }

    /**
     * 清除人员基础资料历史字段数据
     * @param e 操作事务开始前参数包
     */
    private void cleanUserInfoHistory(BeginOperationTransactionArgs e) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_user_history");
        if (mainEntityType == null) {
            logger.error(String.format("清理基础资料数据失败：实体“%s”不存在。", "bos_user_history"));
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            userIds.add(dataEntity.getPkValue());
        }
        // History rows are matched through their user column against the pks of this batch.
        QFilter filter = new QFilter("user", "in", userIds);
        // Only the clean fields are loaded, because those are the only values cleanInfo changes.
        DynamicObject[] userHistoryObjs = BusinessDataServiceHelper.load("bos_user_history", strJoinerFields, new QFilter[]{filter});
        cleanInfo(userHistoryObjs, mainEntityType);
    }

    /**
     * 清除数据内容
     * @param dataEntities 动态对象数据包
     * @param mainEntityType 基础实体类型
     */
    private void cleanInfo(DynamicObject[] dataEntities, MainEntityType mainEntityType) {
        if (ArrayUtils.isEmpty(dataEntities) || mainEntityType == null) {
            return;
        }
        // Built once per call; it maps each entry field to its entry key for the fallback path
        // below.
        Map<String, String> field2EntityMap = findPropertyInEntity(mainEntityType, userInfoCleanFields);
        for (DynamicObject object : dataEntities) {
            for (String field : userInfoCleanFields) {
                // A null here means the field is not a direct property, so it is handled as a
                // field inside an entry.
                DynamicProperty property = mainEntityType.getProperty(field);
                if (property != null) {
                    // The picture path must be captured before the value is set to null, otherwise
                    // the file could not be found later.
                    addFilePaths(filePaths, object, field, property);
                    object.set(field, null);
                } else {
                    cleanInfoInEntry(filePaths, object, field, field2EntityMap);
                }
            }
        }
        // Persists every changed entity in one update call.
        SaveServiceHelper.update(dataEntities);
    }

    private Map<String, String> findPropertyInEntity(MainEntityType mainEntityType, List<String> fields) {
        Map<String, String> res = new HashMap<>(fields.size());
        for (String field : fields) {
            IDataEntityProperty property = mainEntityType.findProperty(field);
            // The parent's name is the key that cleanInfoInEntry uses to fetch the entry
            // collection.
            if (property != null && property.getParent() != null){
                res.put(field, property.getParent().getName());
            }
        }
        return res;
    }

    private void deleteFileSource(List<String> filePaths) {
        if (CollectionUtils.isEmpty(filePaths)) {
            return;
        }
        for (String filePath : filePaths) {
            // A path collected from both a user and its history row is deleted once; the exists
            // check skips it the second time.
            if (this.imageFileService.exists(filePath)) {
                this.imageFileService.delete(filePath);
            }
        }
    }

    private void addFilePaths(List<String> filePaths, DynamicObject object, String field, DynamicProperty property) {
        // Only picture properties with a non-blank value yield a path; other fields are just
        // nulled.
        if (property instanceof PictureProp && StringUtils.isNotBlank(object.getString(field))) {
            filePaths.add(object.getString(field));
        }
    }

    private void cleanInfoInEntry(List<String> filePaths, DynamicObject userObj, String field, Map<String, String> field2EntityMap) {
        String entityKey = field2EntityMap.get(field);
        DynamicObjectCollection doc = userObj.getDynamicObjectCollection(entityKey);
        DynamicObjectType dynamicObjectType = doc.getDynamicObjectType();
        for (DynamicObject object : doc) {
            // The property comes from the entry row type, and every row of the entry has the field
            // nulled.
            addFilePaths(filePaths, object, field, dynamicObjectType.getProperty(field));
            object.set(field, null);
        }
    }

    /**
     * Throws when no scheme id is given, which stops the whole operation; other failures are
     * per-entity error messages.
     */
    private class UserInfoExpireCleanValidator extends AbstractValidator {

        @Override
        public void validate() {
            List<Object> ids = new ArrayList<>(getDataEntities().length);
            if (StringUtils.isBlank(getOption().getVariableValue("userinfocleanschemeid", ""))) {
                logger.info("UserInfoExpireCleanServicePlugin#validate param infocleanschemeid is null");
                throw new KDBizException(ResManager.loadKDString("请添加人员信息管理方案参数。", "UserInfoExpireCleanServicePlugin_0", "bos-sec-user", new Object[0]));
            }
            Map<Object, String> userId2Msg = new HashMap<>(1);
            // Any value other than "true", ignoring case, disables the scheme match but not the
            // retain-day check.
            Boolean needValidate = Boolean.valueOf(getOption().getVariableValue("needvalidate", "true"));
            if (needValidate) {
                String cleanSchemeId = getOption().getVariableValue("userinfocleanschemeid");
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    ids.add(dataEntity.getDataEntity().getPkValue());
                }
                userId2Msg = matchCleanScheme(ids, Long.valueOf(cleanSchemeId));
            }
            for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                DynamicObject userObj = extendedDataEntity.getDataEntity();
                Object id = userObj.getPkValue();
                // Scheme failures and retain failures can both be added for one entity.
                if (needValidate && userId2Msg.containsKey(id)) {
                    addErrorMessage(extendedDataEntity, userId2Msg.get(id));
                }
                // A missing scheme leaves the retain days unset; there is no retain window to check.
                if (userInfoRetainDays == null) {
                    continue;
                }
                // The latest of the modify, disable and user-disable dates decides whether the
                // retain window has passed.
                Date latestDate = UserOperationUtils.getMaxDate(userObj.getDate("modifytime"), userObj.getDate("disabledate"), userObj.getDate("userdisabletime"));
                Date date = Utils.getDate(-userInfoRetainDays);
                // A user whose latest date is after the cutoff is still inside the retain window
                // and is rejected.
                if (latestDate.after(date)) {
                    String msg = String.format(ResManager.loadKDString("数据不符合方案%s留存天数。", "UserInfoExpireCleanServicePlugin_1", "bos-sec-user", new Object[0]), userInfoSchemeNumber);
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }


    /**
     * Returns a message per failing id, so an empty map means every id passed. The checks run in
     * order: missing scheme, disabled scheme, no rule, rule mismatch; the first three give every
     * id the same message.
     */
    private Map<Object, String> matchCleanScheme(List<Object> ids, Long cleanSchemeId) {
        Map<Object, String> res = new HashMap<>(ids.size());
        if (userInfoCleanSchemeObj == null) {
            userInfoCleanSchemeObj = BusinessDataServiceHelper.loadSingleFromCache(cleanSchemeId, "bos_user_infocleanscheme");
        }
        DynamicObject cleanSchemeObj = userInfoCleanSchemeObj;
        String cleanSchemeNumber = cleanSchemeObj == null ? null : cleanSchemeObj.getString("number");
        if (cleanSchemeObj == null) {
            String msg = ResManager.loadKDString("人员个人信息清除方案不存在。", "UserInfoExpireCleanServicePlugin_2", "bos-sec-user", new Object[0]);
            ids.forEach(id -> res.put(id, msg));
            logger.error("UserInfoExpireCleanServicePlugin#matchCleanScheme cleanSchemeId is {}", cleanSchemeId);
            return res;
        }
        if (!cleanSchemeObj.getBoolean("enable")) {
            String msg = String.format(ResManager.loadKDString("人员个人信息清除方案%s未启用。", "UserInfoExpireCleanServicePlugin_3", "bos-sec-user", new Object[0]), cleanSchemeNumber);
            ids.forEach(id -> res.put(id, msg));
            return res;
        }
        String rule = cleanSchemeObj.getString("rule");
        QFilter ruleFilter = UserOperationUtils.convertRule2Filter("bos_user", rule);
        if (ruleFilter == null) {
            String msg = String.format(ResManager.loadKDString("人员个人信息清除方案%s未设置条件规则。", "UserInfoExpireCleanServicePlugin_4", "bos-sec-user", new Object[0]), cleanSchemeNumber);
            ids.forEach(id -> res.put(id, msg));
            return res;
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = {ruleFilter, idFilter};
        // The result is keyed by pk, so an id missing from it either does not exist or fails the
        // scheme rule.
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", filters);
        for (Object id : ids) {
            DynamicObject userObj = userObjMap.get(id);
            if (userObj == null) {
                String msg = String.format(ResManager.loadKDString("数据不存在或者数据不符合人员个人信息清除方案%s的条件规则。", "UserInfoExpireCleanServicePlugin_5", "bos-sec-user", new Object[0]), cleanSchemeNumber);
                res.put(id, msg);
            }
        }
        return res;
    }
}
