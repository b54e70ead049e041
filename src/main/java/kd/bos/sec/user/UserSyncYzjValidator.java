/*
 * Pushes enabled employee users from the validated batch to the Yzj user service when the
 * configured sync mode is 3, and writes the remote identifiers back onto the user objects. Each
 * queued user's open id, phone and email are registered in userEntityMap, so results keyed by any
 * of them can be traced back to the entity. Users are routed to an open-id lookup, a phone lookup
 * or a direct add. batchSync updates users found remotely, adds the rest, and retries open-id
 * misses by phone. After each successful add or update, updateYzjOrgAdmin removes the user's
 * org-admin rights for departments stored as in charge and grants them for the departments in the
 * new model; sync failures become validation errors, while org-admin failures are only logged.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

public class UserSyncYzjValidator
        extends AbstractValidator {

    public static final Log logger = LogFactory.getLog(UserSyncYzjValidator.class);

    /**
     * Every remote call goes through this service; when the constructor receives null, the
     * factory's default service is used.
     */
    private IYzjUserService yzjUserService;
    /**
     * Read once in the constructor; it supplies the sync mode checked in validate and the eid
     * written onto synced users.
     */
    private YzjConfig yzjConfig;
    /**
     * Holds all three kinds of key (open id, phone, email) in one map, so a later put with the
     * same string replaces the earlier entity; getUserEntity reads it and parseYzjUserInfo adds
     * remote open ids to it.
     */
    private Map<String, ExtendedDataEntity> userEntityMap;
    /**
     * Open id to the remote org ids of departments where the stored user is marked in charge;
     * filled by getOldChargeOrg and read by updateYzjOrgAdmin.
     */
    private Map<String, List<String>> oldChargeOrgMap = new HashMap<>();

    /**
     * The config is fetched from whichever service ends up assigned, so a null argument and an
     * explicit service are handled the same way afterwards.
     */
    public UserSyncYzjValidator(IYzjUserService yzjUserService) {
        if (yzjUserService == null) {
            yzjUserService = YzjServiceFactory.getUserService();
        }
        this.yzjUserService = yzjUserService;
        this.yzjConfig = yzjUserService.getConfig();
    }

    @Override
    public void validate() {
        // sync mode 3: synchronize users to Yunzhijia
        if (3 == yzjConfig.getSyncMode()) {
            // setDataEntities leaves the map null when it is given null, so it is created here
            // before any put.
            if (userEntityMap == null) {
                userEntityMap = new HashMap<>(dataEntities.length);
            }
            validateSyncToYzj();
        }
    }

    /**
     * Returns true on every path; validation problems are reported only through addErrorMessage.
     */
    private boolean validateSyncToYzj() {
        int count = dataEntities.length;
        List<YzjUserModel> openIdQueryList = new ArrayList<>(count);
        List<YzjUserModel> phoneQueryList = new ArrayList<>(count);
        List<YzjUserModel> addUserList = new ArrayList<>(count);
        // Entities already failed by earlier validators are skipped, so no remote call is made for
        // them.
        HashSet<Integer> errorDataIndexSet = this.getErrorDataIndex();
        List<String> openIds = new ArrayList<>();
        for (ExtendedDataEntity userEntity : dataEntities) {
            if (errorDataIndexSet.contains(userEntity.getDataEntityIndex())) {
                continue;
            }
            DynamicObject userObj = userEntity.getDataEntity();
            // Users that are not employees or not enabled are left out of the sync entirely and
            // get no error.
            if (!this.isEmployee(userObj) || !userObj.getBoolean("enable")) {
                continue;
            }

            // A user needs at least one of open id, phone or email to be matched remotely; with
            // none of them it is only logged and skipped.
            boolean unableSync = true;
            String openId = userObj.getString("useropenid");
            if (StringUtils.isNotBlank(openId)) {
                unableSync = false;
                userEntityMap.put(openId, userEntity);
                openIds.add(openId);
            }

            String phone = userObj.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                unableSync = false;
                userEntityMap.put(phone, userEntity);
            }

            String email = userObj.getString("email");
            if (StringUtils.isNotBlank(email)) {
                unableSync = false;
                userEntityMap.put(email, userEntity);
            }

            if (unableSync) {
                logger.info(userObj.getString("number") + "：找不到与云之家匹配人员的字段，不执行人员信息同步到云之家。");
                continue;
            }

            YzjUserModel queryModel = new YzjUserModel();
            queryModel.setOpenId(openId);
            queryModel.setPhone(phone);
            queryModel.setEmail(email);
            // Routing priority is open id, then phone; a user with only an email is added
            // directly. For example, a user with phone and email but no open id goes to the phone
            // lookup.
            if (StringUtils.isNotBlank(openId)) {
                openIdQueryList.add(queryModel);
            }  else if (StringUtils.isNotBlank(phone)) {
                phoneQueryList.add(queryModel);
            } else {
                // The list is flushed when it already holds 1000 models, before the next one is
                // appended, so add never receives more than 1000 models.
                if (1000 == addUserList.size()) {
                    this.add(addUserList);
                    addUserList.clear();
                }
                YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(userObj);
                if (yzjUserModel.isOperSuccess()) {
                    addUserList.add(yzjUserModel);
                } else {
                    // A model that cannot be built becomes a validation error on this user instead
                    // of a remote call.
                    this.addErrorMessage(userEntity, yzjUserModel.getOperMsg());
                }
            }
        }

        // Must run before the add at the end and the batchSync calls, because those reach
        // updateYzjOrgAdmin; the adds flushed inside the loop only concern users without an open
        // id, who have no stored in-charge departments to look up.
        this.getOldChargeOrg(openIds);
        this.add(addUserList);
        // The open-id pass runs first; its misses that have a phone are retried by phone inside
        // batchSync, separately from the phone list handled next.
        BaseBatchHandler.handle(openIdQueryList, batchList -> this.batchSync(batchList, true));
        BaseBatchHandler.handle(phoneQueryList, batchList -> this.batchSync(batchList, false));
        return true;
    }

    /**
     * Returns one row per in-charge entry, so a user in charge of two departments gets both remote
     * org ids appended; rows whose department has no remote org id are skipped.
     */
    private void getOldChargeOrg(List<String> openIds) {
        if (openIds.isEmpty()) {
            return;
        }
        QFilter openIdFilter = new QFilter("useropenid", "in", openIds);
        QFilter chargeFilter = new QFilter("entryentity.isincharge", "=", Boolean.TRUE);
        QFilter[] filters = {openIdFilter, chargeFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserSyncYzjValidator.getOldChargeOrg",
                "bos_user", "id,useropenid,entryentity.dpt.fyzjorgid fyzjorgid",
                filters, "")) {
            for (Row row : dataSet) {
                String yzjOrgId = row.getString("fyzjorgid");
                if (StringUtils.isBlank(yzjOrgId)) {
                    continue;
                }
                String openId = row.getString("useropenid");
                List<String> yzjOrgIds = this.oldChargeOrgMap.get(openId);
                if (yzjOrgIds == null) {
                    yzjOrgIds = new ArrayList<>();
                    this.oldChargeOrgMap.put(openId, yzjOrgIds);
                }
                yzjOrgIds.add(yzjOrgId);
            }
        }
    }

    /**
     * A missing context or result collection yields an empty set, which means no entity is
     * skipped.
     */
    private HashSet<Integer> getErrorDataIndex() {
        ValidateContext validateContext = this.getValidateContext();
        if (validateContext == null) {
            return new HashSet<>(0);
        }
        ValidateResultCollection validateResults = validateContext.getValidateResults();
        if (validateResults == null) {
            return new HashSet<>(0);
        }
        return validateResults.getErrorDataIndexs();
    }

    /**
     * The method is recursive: an open-id pass ends by calling itself with false on its misses,
     * and a phone pass never fills phoneQueryList, so recursion stops after one level. An empty
     * list returns at once.
     */
    private void batchSync(List<YzjUserModel> queryList, boolean queryByOpenId) {
        int count = queryList.size();
        if (count == 0) {
            return;
        }

        List<YzjUserModel> addUserList = new ArrayList<>(count);
        List<YzjUserModel> updateUserList = new ArrayList<>(count);
        List<YzjPhoneParam> updatePhoneList = new ArrayList<>(count);
        List<YzjEmailParam> updateEmailList = new ArrayList<>(count);

        // The first argument passed to getUsers selects the lookup key: 1 for open id, 0 for
        // phone.
        List<Map<String, Object>> yzjDataMapList = null;
        if (queryByOpenId) {
            yzjDataMapList = this.getExistsUserByOpenId(queryList);
        } else {
            yzjDataMapList = this.getExistsUserByPhone(queryList);
        }
        List<YzjUserModel> phoneQueryList = new ArrayList<>(count);
        for (YzjUserModel userModel : queryList) {
            // Uses the same priority as getUserEntity; a model with no key in userEntityMap is
            // dropped without an error.
            ExtendedDataEntity userEntity = getUserEntity(userModel.getOpenId(), userModel.getPhone(),
                    userModel.getEmail());
            if (userEntity == null) {
                continue;
            }
            DynamicObject userObj = userEntity.getDataEntity();

            boolean isUserExists = false;
            for (Map<String, Object> yzjUserMap : yzjDataMapList) {
                // Remote records with status "0" are never treated as a match, so a user whose
                // only remote record has that status is retried by phone or added.
                if ("0".equals(yzjUserMap.get("status"))) {
                    continue;
                }
                if (queryByOpenId) {
                    // isUserExists is not reset within this loop, so the first matching record
                    // wins and the break below ends the scan.
                    if (userModel.getOpenId().equals(yzjUserMap.get("openId"))) {
                        isUserExists = true;
                    }
                } else {
                    if (userModel.getPhone().equals(yzjUserMap.get("phone"))) {
                        isUserExists = true;
                    }
                }
                if (!isUserExists) {
                    continue;
                }
                // Remote ids are written onto the user before the model is built, so the update
                // model carries the remote open id, and any phone or email the user lacked.
                this.parseYzjUserInfo(userEntity, yzjUserMap);
                YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(userObj);
                //异常判断
                if (yzjUserModel.isOperSuccess()){
                    updateUserList.add(yzjUserModel);
                    // String.valueOf turns a missing value into "null", which never equals a local
                    // value, so a missing remote phone or email queues an update call. A blank local
                    // value is not sent: parseYzjUserInfo has copied the remote one onto the user.
                    String currentYzjPhone = String.valueOf(yzjUserMap.get("phone"));
                    if (StringUtils.isNotBlank(userModel.getPhone()) && !currentYzjPhone.equals(userModel.getPhone())) {
                        // The phone and email updates are keyed by the query model's open id, and
                        // their results come back with that id as msgId.
                        YzjPhoneParam phoneParam = new YzjPhoneParam(userModel.getOpenId(), userModel.getPhone());
                        updatePhoneList.add(phoneParam);
                    }
                    String currentYzjEmail = String.valueOf(yzjUserMap.get("email"));
                    if (StringUtils.isNotBlank(userModel.getEmail()) && !currentYzjEmail.equals(userModel.getEmail())) {
                        YzjEmailParam emailParam = new YzjEmailParam(userModel.getOpenId(), userModel.getEmail());
                        updateEmailList.add(emailParam);
                    }
                }else {
                    this.addErrorMessage(userEntity, yzjUserModel.getOperMsg());
                }
                // Ends the scan after the first match, whether or not the update model could be
                // built.
                break;
            }
            if (!isUserExists) {
                // Only an open-id miss that has a phone is deferred to the phone pass; every other
                // miss is added now.
                if (queryByOpenId && StringUtils.isNotBlank(userModel.getPhone())) {
                    phoneQueryList.add(userModel);
                } else {
                    YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(userObj);
                    if (yzjUserModel.isOperSuccess()) {
                        addUserList.add(yzjUserModel);
                    } else {
                        this.addErrorMessage(userEntity, yzjUserModel.getOperMsg());
                    }
                }
            }
        }
        // The calls run in this order, and the phone re-query comes last, after parseYzjUserInfo
        // and add have already put remote open ids into userEntityMap.
        this.add(addUserList);
        this.update(updateUserList);
        this.updatePhone(updatePhoneList);
        this.updateEmail(updateEmailList);
        //使用手机号重新查一遍
        this.batchSync(phoneQueryList, false);
    }

    /**
     * 用户是否是员工
     * @param userObj 用户数据包
     * @return 是否是员工
     */
    private boolean isEmployee(DynamicObject userObj) {
        // An empty or missing usertypes collection means not an employee.
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }
        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            // Each entry wraps the referenced type in fbasedataid; only a type whose primary key
            // prints as "1" qualifies.
            if (userTypeObj != null && "1".equals(userTypeObj.getPkValue().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null entity or record is ignored; writeBackYzjUserInfo relies on this when a remote open id
     * has no entity in its map.
     */
    private void parseYzjUserInfo(ExtendedDataEntity userEntity, Map<String, Object> yzjUserMap) {
        if (userEntity == null || yzjUserMap == null) {
            return;
        }
        String openId = String.valueOf(yzjUserMap.get("openId"));
        // Registers the remote open id so later results keyed by it, such as phone or email update
        // responses, resolve to this entity.
        this.userEntityMap.put(openId, userEntity);
        DynamicObject userObj = userEntity.getDataEntity();
        String eid = this.yzjConfig.getEid();
        // The configured eid is written to both eid and tid.
        userObj.set("eid", eid);
        userObj.set("tid", eid);
        userObj.set("useropenid", openId);
        userObj.set("fuid", yzjUserMap.get("uid"));
        //人员未填写手机或者邮箱，将云之家的手机或者邮箱保存到系统
        if (StringUtils.isBlank(userObj.get("phone"))) {
            userObj.set("phone", yzjUserMap.get("phone"));
        }
        if (StringUtils.isBlank(userObj.get("email"))) {
            userObj.set("email", yzjUserMap.get("email"));
        }

        Object jobNo = yzjUserMap.get("jobNo");
        // The remote job number becomes the user number only when the remote value is present and
        // the local number is blank.
        if (StringUtils.isNotBlank(jobNo) && StringUtils.isBlank(userObj.get("number"))) {
            userObj.set("number", jobNo);
        }
    }

    private List<Map<String, Object>> getExistsUserByPhone(List<YzjUserModel> yzjUserModelList) {
        List<Map<String, Object>> yzjDataMapList = this.yzjUserService.getUsers(0, yzjUserModelList);
        // A null result becomes an empty list, so callers can iterate without a null check.
        if (yzjDataMapList == null) {
            yzjDataMapList = Collections.EMPTY_LIST;
        }
        return yzjDataMapList;
    }

    private List<Map<String, Object>> getExistsUserByOpenId(List<YzjUserModel> yzjUserModelList) {
        List<Map<String, Object>> yzjDataMapList = this.yzjUserService.getUsers(1, yzjUserModelList);
        // Same null handling as getExistsUserByPhone, but the lookup is by open id.
        if (yzjDataMapList == null) {
            yzjDataMapList = Collections.EMPTY_LIST;
        }
        return yzjDataMapList;
    }

    private boolean add(List<YzjUserModel> userList) {
        if (userList.isEmpty()) {
            return true;
        }
        // Per-user results are read back from the same models afterwards through isOperSuccess and
        // getOpenId.
        this.yzjUserService.add(userList);

        int count = userList.size();
        List<YzjUserModel> yzjUserModelList = new ArrayList<>(count);
        List<String> successOpenIds = new ArrayList<>(count);
        Map<String, ExtendedDataEntity> successUserEntityMap = new HashMap<>(count);
        for (YzjUserModel yzjUser : userList) {
            ExtendedDataEntity userEntity = this.getUserEntity(yzjUser.getOpenId(), yzjUser.getPhone(),
                    yzjUser.getEmail());
            // isSyncSuccess records the error for failed models; successes are collected by open
            // id for the steps below.
            if (userEntity == null || !this.isSyncSuccess(yzjUser, userEntity)) {
                continue;
            }
            String openId = yzjUser.getOpenId();
            successOpenIds.add(openId);
            successUserEntityMap.put(openId, userEntity);
        }
        // Mutates successOpenIds in place, so open ids already stored on a user record get no
        // write-back or org-admin update here.
        this.removeExistsOpenIdForAdd(successOpenIds);
        for (YzjUserModel yzjUser : userList) {
            String openId = yzjUser.getOpenId();
            if (!successOpenIds.contains(openId)) {
                continue;
            }
            ExtendedDataEntity userEntity = successUserEntityMap.get(openId);
            String phone = yzjUser.getPhone();
            String email = yzjUser.getEmail();
            DynamicObject userObj = userEntity.getDataEntity();
            // The model's phone, email and open id are copied onto the user even when blank.
            userObj.set("phone", phone);
            userObj.set("email", email);
            userObj.set("useropenid", openId);

            YzjUserModel queryModel = new YzjUserModel();
            queryModel.setName(userObj.getString("name"));
            queryModel.setOpenId(openId);
            queryModel.setPhone(phone);
            queryModel.setEmail(email);
            yzjUserModelList.add(queryModel);
            this.updateYzjOrgAdmin(yzjUser);
        }
        // Runs after the loop so all successful adds are looked up in a single remote query.
        this.writeBackYzjUserInfo(yzjUserModelList, successUserEntityMap);
        return true;
    }

    private void removeExistsOpenIdForAdd(List<String> successOpenIds) {
        QFilter openIdFilter = new QFilter("useropenid", "in", successOpenIds);
        QFilter[] filters = {openIdFilter};
        // Each stored user whose open id is in the list removes that id; an empty result leaves
        // the list unchanged.
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", "useropenid", filters);
        if (CollectionUtils.isEmpty(userObjMap)) {
            return;
        }
        for (DynamicObject userObj : userObjMap.values()) {
            successOpenIds.remove(userObj.getString("useropenid"));
        }
    }

    private void writeBackYzjUserInfo(List<YzjUserModel> yzjUserModelList, Map<String, ExtendedDataEntity> successUserEntityMap) {
        if (yzjUserModelList.isEmpty()) {
            return;
        }
        // Re-reads the added users by open id to pick up remote fields such as uid and job number.
        List<Map<String, Object>> userList = this.getExistsUserByOpenId(yzjUserModelList);
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        for (Map<String, Object> mpUser : userList) {
            // A remote open id missing from successUserEntityMap yields null, which
            // parseYzjUserInfo ignores.
            String openId = String.valueOf(mpUser.get("openId"));
            this.parseYzjUserInfo(successUserEntityMap.get(openId), mpUser);
        }
    }

    /**
     * Looks up by open id, then phone, then email, skipping blank keys; returns null when nothing
     * matches.
     */
    private ExtendedDataEntity getUserEntity(String openId, String phone, String email) {
        ExtendedDataEntity userEntity = null;
        if (StringUtils.isNotBlank(openId)) {
            userEntity = userEntityMap.get(openId);
        }
        if (userEntity != null) {
            return userEntity;
        }

        if (StringUtils.isNotBlank(phone)) {
            userEntity = this.userEntityMap.get(phone);
        }
        if (userEntity != null) {
            return userEntity;
        }

        if (StringUtils.isNotBlank(email)) {
            userEntity = this.userEntityMap.get(email);
        }
        return userEntity;
    }

    private boolean update(List<YzjUserModel> userList) {
        if (userList.isEmpty()) {
            return true;
        }
        // Like add, outcomes are read back from the models after the call.
        this.yzjUserService.update(userList);
        for (YzjUserModel yzjUser : userList) {
            ExtendedDataEntity userEntity = this.getUserEntity(yzjUser.getOpenId(), yzjUser.getPhone(),
                    yzjUser.getEmail());
            if (userEntity == null || !this.isSyncSuccess(yzjUser, userEntity)) {
                continue;
            }
            // Org-admin changes run only for models that the remote update accepted.
            this.updateYzjOrgAdmin(yzjUser);
        }
        return true;
    }

    /**
     * On failure the message is wrapped with M00033, recorded on the entity and written back onto
     * the model, so later reads see the wrapped text.
     */
    private boolean isSyncSuccess(YzjUserModel yzjUser, ExtendedDataEntity userEntity) {
        boolean success = yzjUser.isOperSuccess();
        if (!success) {
            String msg = UserMessage.getMessage("M00033", yzjUser.getOperMsg());
            this.addErrorMessage(userEntity, msg);
            yzjUser.setOperMsg(msg);
        }
        return success;
    }

    private boolean updatePhone(List<YzjPhoneParam> params) {
        if (params.isEmpty()) {
            return true;
        }
        List<YzjApiRes> resList = this.yzjUserService.batchUpdatePhone(params);
        for (YzjApiRes res : resList) {
            // msgId is tried first as an open id, then as a phone; only failed results are
            // reported, wrapped with M00034.
            ExtendedDataEntity userEntity = this.getUserEntity(res.getMsgId(), res.getMsgId(), "");
            if (userEntity == null || res.isSuccess()) {
                continue;
            }
            String errorMsg = UserMessage.getMessage("M00034", res.getMsg());
            this.addErrorMessage(userEntity, errorMsg);
        }
        return true;
    }

    private boolean updateEmail(List<YzjEmailParam> params) {
        if (params.isEmpty()) {
            return true;
        }
        List<YzjApiRes> resList = this.yzjUserService.batchUpdateEmail(params);
        for (YzjApiRes res : resList) {
            // Same as updatePhone, but msgId is tried as an open id and then as an email, and
            // failures use M00035.
            ExtendedDataEntity userEntity = this.getUserEntity(res.getMsgId(), "", res.getMsgId());
            if (userEntity == null || res.isSuccess()) {
                continue;
            }
            String errorMsg = UserMessage.getMessage("M00035", res.getMsg());
            this.addErrorMessage(userEntity, errorMsg);
        }
        return true;
    }

    private void updateYzjOrgAdmin(YzjUserModel userModel) {
        // The union of old and current charge orgs decides which org structure rows are loaded;
        // with neither, nothing is changed.
        Set<String> commonOrgIds = new HashSet<>(16);
        List<String> oldYzjOrgIds = this.oldChargeOrgMap.get(userModel.getOpenId());
        if (oldYzjOrgIds == null) {
            oldYzjOrgIds = new ArrayList<>(0);
        } else {
            commonOrgIds.addAll(oldYzjOrgIds);
        }
        List<String> curYzjOrgIds = userModel.getChargeOrgList() == null ? new ArrayList<>(0) : userModel
                .getChargeOrgList();
        commonOrgIds.addAll(curYzjOrgIds);
        if (commonOrgIds.isEmpty()) {
            return;
        }
        String selectFields = "id,org,yzjorgid,fullname,parent";
        QFilter yzjIdFilter = new QFilter("yzjorgid", "in", commonOrgIds);
        // The org 100000 row is always loaded as well, since its full name is the prefix stripped
        // from every department path below.
        yzjIdFilter.or(new QFilter("org", "=", 100000L));
        // Only rows of view 1 are loaded.
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter[] filters = {yzjIdFilter, viewFilter};
        Map<Object, DynamicObject> orgStructureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                selectFields,
                filters, "longnumber");
        if (CollectionUtils.isEmpty(orgStructureObjMap)) {
            return;
        }
        String rootFullName = "";
        List<YzjUserModel> delList = new ArrayList<>();
        List<YzjUserModel> addList = new ArrayList<>();
        String openId = userModel.getOpenId();
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        for (DynamicObject structObj : orgStructureObjMap.values()) {
            String fullName = structObj.getString("fullname");
            if (StringUtils.isBlank(fullName)) {
                continue;
            }
            DynamicObject orgObj = structObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            long orgId = orgObj.getLong("id");
            if (100000L == orgId) {
                rootFullName = fullName;
            }

            String yzjOrgId = structObj.getString("yzjorgid");
            // Rows reached while rootFullName is still blank are skipped, as are rows outside the
            // union, including the root row itself when its remote id is not in it.
            if (StringUtils.isBlank(rootFullName) || !commonOrgIds.contains(yzjOrgId)) {
                continue;
            }

            YzjUserModel yzjUser = new YzjUserModel();
            yzjUser.setOpenId(openId);
            String department = rootFullName;
            if (!rootFullName.equals(fullName)) {
                // The root prefix and one separator character are cut off, then the remaining
                // separators become backslashes. Example: root "R", full name "R_Sales_East" with
                // separator "_" gives substring(2) = "Sales_East", then "Sales\East".
                department = fullName.substring(rootFullName.length() + 1);
                department = department.replace(fullNameSep, "\\");
            }
            yzjUser.setDepartment(department);
            yzjUser.setDepartmentID(orgId);
            // An org in both the old and the current list goes into both lists; since deletion
            // runs before addition, the admin right is removed and then granted again.
            if (oldYzjOrgIds.contains(yzjOrgId)) {
                delList.add(yzjUser);
            }
            if (curYzjOrgIds.contains(yzjOrgId)) {
                addList.add(yzjUser);
            }
        }
        this.delYzjOrgAdmin(delList);
        this.addYzjOrgAdmin(addList);
    }

    /**
     * Stops at the first model that failed with a non-blank message, logs it with M00036 and
     * returns false; updateYzjOrgAdmin does not check the result.
     */
    private boolean delYzjOrgAdmin(List<YzjUserModel> delList) {
        if (delList.size() == 0) {
            return true;
        }
        this.yzjUserService.deleteOrgAdmin(delList);
        for (YzjUserModel user : delList) {
            if (!user.isOperSuccess() && StringUtils.isNotBlank(user.getOperMsg())) {
                logger.info(user.getOpenId() + "：" + UserMessage.getMessage("M00036", user.getOperMsg()));
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors delYzjOrgAdmin for granting rights, logging the first failure with M00037.
     */
    private boolean addYzjOrgAdmin(List<YzjUserModel> addList) {
        if (addList.size() == 0) {
            return true;
        }
        this.yzjUserService.addOrgAdmin(addList);
        for (YzjUserModel user : addList) {
            if (!user.isOperSuccess() && StringUtils.isNotBlank(user.getOperMsg())) {
                logger.info(user.getOpenId() + "：" + UserMessage.getMessage("M00037", user.getOperMsg()));
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        super.setDataEntities(dataEntities);
        // Each new batch gets a fresh map sized to the batch, so keys from an earlier batch are
        // dropped; a null array keeps the previous map.
        if (dataEntities != null) {
            this.userEntityMap = new HashMap<>(dataEntities.length);
        }
    }

}
