/*
 * Operation service plugin for user records: it widens the loaded fields, registers
 * UserOperationValidator, and after the transaction refreshes caches, writes user change rows,
 * history and license differences. The userChangeList field is shared state:
 * genSelectedUserChangeInfo appends a change row per selected user, and
 * afterExecuteOperationTransaction later hands the whole list to
 * UserOperationUtils.saveUserChange. The same plugin instance must therefore run the
 * before-operation helpers first. The Yzj helpers collect OpenIds, from the user or by phone
 * lookup, and delYzjUser removes those users, turning any failure into a cancel message instead of
 * an exception.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.sec.user.utils.YptSynLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.user.cache.UserCache;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 用户操作插件
 */
public class UserOperPlugin extends AbstractOperationServicePlugIn {

    protected static Log logger = LogFactory.getLog(UserOperPlugin.class);

    /**
     * Created lazily by getYzjUserService on first use. setYzjUserService can put another
     * implementation in its place.
     */
    private IYzjUserService yzjUserService;
    /**
     * 人员异动列表，在操作前生成、操作后保存，因此使用field变量，传递这个列表信息
     */
    protected List<Map<String, Object>> userChangeList = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adds the user-type keys only when absent, so these keys are present for the validator
        // and the later steps.
        List<String> fieldKeys = e.getFieldKeys();
        if (!fieldKeys.contains("usertype")) {
            // 要保存的字段
            fieldKeys.add("usertype");
        }
        if (!fieldKeys.contains("usertypes")) {
            // 要保存的字段
            fieldKeys.add("usertypes");
        }
        // Unlike the two type keys above, the forbidden flag and its operator and time are added
        // without a containment check.
        e.getFieldKeys().add("isforbidden");
        e.getFieldKeys().add("userdisablerid");
        e.getFieldKeys().add("userdisabletime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator only checks rows when the isFrom_bos_user_Page option is "1".
        e.addValidator(new UserOperationValidator());
    }

    /**
     * 从人员列表页面发起的操作，在事务结束时处理商务伙伴用户。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);

        DynamicObject[] dataEntities = event.getDataEntities();
        if (dataEntities != null && dataEntities.length != 0) {
            // The option defaults to "0", so operations started without this variable never reach
            // the business-partner handling.
            boolean isOperationFromPage = "1".equals(
                getOption().getVariableValue("isFrom_bos_user_Page", "0"));
            if (isOperationFromPage) {
                operateBizPartnerUser(dataEntities);
            }
        }
    }

    /**
     * A user is collected once, as soon as any of its type rows links base data with category "2".
     * Example: types with categories "1" and "2" add the id once, because of the break. Failures
     * from the overridable hook are rethrown as KDBizException with a localized prefix followed by
     * the original message.
     */
    private void operateBizPartnerUser(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject userObj : dataEntities) {
            DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
            if (!CollectionUtils.isEmpty(userTypesCol)) {
                for (DynamicObject usertypesObj : userTypesCol) {
                    DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
                    // Type rows without linked base data are ignored rather than failing.
                    if (usertypeObj == null) {
                        continue;
                    }
                    if ("2".equals(usertypeObj.getString("category"))) {
                        userIds.add(userObj.getLong("id"));
                        break;
                    }
                }
            }
        }
        if (!userIds.isEmpty()) {
            try {
                operateBizPartnerUser(userIds);
            } catch (Exception e) {
                throw new KDBizException(
                    ResManager.loadKDString("处理商务伙伴用户时发生异常，请重试或者根据提示处理：", "UserOperPlugin_0",
                        "bos-sec-user") + e.getMessage());
            }
        }
    }

    /**
     * 供继承者实现
     * 
     * @param userIds 商务伙伴类型的人员ID
     */
    protected void operateBizPartnerUser(List<Long> userIds) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getSelectedRows();
        String operationKey = e.getOperationKey().toLowerCase();
        // With no selected rows, nothing is cleared or recorded.
        if (Utils.isListEmpty(selectRows)) {
            logger.info(operationKey + "：已选数据为空，人员操作终止。");
            return;
        }
        DataEntityCacheManager cacheManager =
            new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bos_userposition"));
        // Clears the whole bos_userposition data-type cache, not just the entries of the selected
        // users.
        cacheManager.removeByDt();

        List<Long> userIds = new ArrayList<>(selectRows.size());
        // Stays true only while every selected user is new. One row loaded from the database makes
        // it false. Example: rows {new, existing} give isAddNew=false, so saveUserHistory receives
        // true.
        boolean isAddNew = true;
        for (ExtendedDataEntity dataEntity : selectRows) {
            DynamicObject user = dataEntity.getDataEntity();
            if (isAddNew && user.getDataEntityState().getFromDatabase()) {
                isAddNew = false;
            }
            userIds.add(user.getLong("id"));
            // Passing null as the value refreshes each user's main-org cache entry.
            UserCache.updateUserMainOrgIdCache(user.getString("id"), null);
        }

        // Runs once on a pool thread. It passes only the first selected entity, together with
        // every change row gathered earlier into userChangeList.
        ThreadPools.executeOnce("UserOperPlugin.saveUserChange",
            () -> UserOperationUtils.saveUserChange(selectRows.get(0).getDataEntity(), userChangeList));

        Set<Long> userIdSet = new HashSet<>(userIds);
        // Delete writes delete history and removes sync logs. Every other operation writes normal
        // history, and all of them except disable also queue a license-group difference update.
        if ("delete".equalsIgnoreCase(operationKey)) {
            logger.info(operationKey + "：开始记录执行了删除操作的人员历史数据。");
            UserHistoryUtils.saveUserDeleteHistory(userIds);
            // 删除人员相关的同步日志
            YptSynLogUtils.deleteLogByUserIds(userIds);
        } else {
            if (!"disable".equalsIgnoreCase(operationKey)) {
                logger.info(operationKey + "：人员执行操作后记录许可差量信息。");
                ThreadPools.executeOnce("UserOperPlugin.addUsers2LicGroupDif",
                    () -> LicenseServiceHelper.addUsers2LicGroupDif(userIdSet));
            }

            logger.info(operationKey + "：开始记录人员操作后的历史记录。");
            UserHistoryUtils.saveUserHistory(userIds, !isAddNew);
        }
    }

    /**
     *
     * 删除人员时，移除云之家人员。
     *
     * @param operArgs 操作参数，用于控制操作，比如中断事务。
     * @param openIds 人员与云之家人员关联的ID（云之家OpenId）。
     * @return 处理成功或者无事可做时，返回成功；发生异常返回失败。
     */
    public boolean delYzjUser(BeforeOperationArgs operArgs,
        List<String> openIds) {

        // Null or empty input is treated as success without calling the service.
        if (CollectionUtils.isEmpty(openIds)) {
            return true;
        }

        logger.info("@......开始删除云之家人员。");

        // Each model carries only the OpenId, which is all the delete call receives.
        List<YzjUserModel> userList = new ArrayList<>(openIds.size());
        for (String openId : openIds) {
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(openId);
            userList.add(userModel);
        }

        try {
            getYzjUserService().delete(userList);
            // The first model with a non-blank operMsg cancels the operation with message M00030
            // and returns false. Any later messages are not reported.
            for (YzjUserModel userModel : userList) {
                String msg = userModel.getOperMsg();
                if (StringUtils.isNotBlank(msg)) {
                    operArgs.setCancelMessage(UserMessage.getMessage("M00030",
                        new Object[]{msg}));
                    return false;
                }
            }
            logger.info("@......完成删除云之家人员。");
        } catch (Exception e) {
            logger.info("@......删除云之家人员错误：" + e.getMessage());
            operArgs.setCancelMessage(UserMessage.getMessage("M00030",
                new Object[]{e.getMessage()}));
            return false;
        }

        return true;

    }

    /**
     * 生成选中人员的人员异动行集合
     *
     * @param e 启用禁用删除事件
     * @param userChangeType 异动类型
     * @param findByPhone 是否通过手机号查找OpenId，如果不是三方同步模式，可以使用false来快速跳过后面处理
     * @param openIds 要处理的人员集合Id
     * @param addUserList 要同步到云之家的人员集合，为null时不处理
     * @return 选中的人员集合（有效性校验后）
     */
    public DynamicObject[] genSelectedUserChangeInfo(BeforeOperationArgs e,
        String userChangeType, boolean findByPhone, List<String> openIds, List<YzjUserModel> addUserList) {

        DynamicObject[] userArr = getSelectedUserInfo(e);
        // Null means no valid rows. Both null and empty are returned unchanged, with no change
        // rows added.
        if (userArr == null || userArr.length == 0) {
            return userArr;
        }

        // One operator id and one timestamp are shared by every user in this batch.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        List<YzjUserModel> noOpenIdUserList = new ArrayList<>();
        for (DynamicObject user : userArr) {
            findYzjOpenIds(openIds, noOpenIdUserList, user);
            userChangeList.add(UserOperationUtils.genUserChange(user, userChangeType));

            // Type codes: "4" clears the Yzj link and sets the disabler. "5" clears the disabler.
            // "13" forbids the user. "12" lifts the forbid. Any other code only records the change
            // row.
            if ("4".equals(userChangeType)) {
                //「人员异动」记录：删除
                user.set("fuid", 0L);
                user.set("useropenid", "");
                user.set("disabler", currUserId);
                user.set("disabledate", date);
            }else if("5".equals(userChangeType)){
                //撤销，清除其上的作废信息，如作废人、作废日期。
                user.set("disabler", 0L);
                user.set("disabledate", null);
            }else if ("13".equals(userChangeType)) {
                user.set("isforbidden", 1L);
                user.set("userdisablerid", currUserId);
                user.set("userdisabletime", date);
            }else if("12".equals(userChangeType)){
                user.set("isforbidden", 0L);
                user.set("userdisablerid", 0L);
                user.set("userdisabletime", null);
            }
        }
        // 是否三方同步模式
        boolean syncToYzj = 3 == getYzjUserService().getConfig().getSyncMode();
        if (syncToYzj && addUserList != null) {
            for (DynamicObject user : userArr) {
                // 只有员工才同步到云之家
                if (isEmployee(user)) {
                    YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(user);
                    // With the disable-user config on, status follows enable, "1" when enabled.
                    // Otherwise it is the inverse of isforbidden. Example: isforbidden=true gives
                    // "0".
                    if (getYzjUserService().getConfig().isDisableuser()) {
                        String status = user.getBoolean("enable") ? "1" : "0";
                        yzjUserModel.setStatus(status);
                    } else {
                        String status = user.getBoolean("isforbidden") ? "0" : "1";
                        yzjUserModel.setStatus(status);
                    }
                    addUserList.add(yzjUserModel);
                }
            }
        }

        // Phone lookup happens only in sync mode 3 and when the caller asks for it.
        if (syncToYzj && findByPhone) {
            getOpenIdByPhone(noOpenIdUserList, openIds);
        }

        return userArr;
    }

    /**
     * Here a user counts as an employee when a type row's base data has primary key "1". The
     * OpenId collection checks category "1" instead.
     */
    private boolean isEmployee(DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }

        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj != null && "1".equals(userTypeObj.getPkValue().toString())) {
                return true;
            }
        }

        return false;
    }

    /*
     * 收集员工类型人员的云之家OpenId，没有OpenId的人员记录手机号
     */
    private void findYzjOpenIds(List<String> openIds, List<YzjUserModel> noOpenIdUserList, DynamicObject userObj) {
        // Users without type rows, or with no type of category "1", contribute nothing.
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return;
        }

        boolean isStaff = false;
        for (DynamicObject usertypesObj : userTypesCol) {
            DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
            if (usertypeObj != null && "1".equals(usertypeObj.getString("category"))) {
                isStaff = true;
                break;
            }
        }
        if (!isStaff) {
            return;
        }

        String openId = userObj.getString("useropenid");
        if (StringUtils.isBlank(openId)) {
            // 如果没有，保存手机号的人员信息，以便批量通过手机号获取OpenId
            YzjUserModel userModel = new YzjUserModel();
            userModel.setPhone(userObj.getString("phone"));
            noOpenIdUserList.add(userModel);
            return;
        }

        // Keeps openIds free of duplicates when several users share an OpenId.
        if (!openIds.contains(openId)) {
            openIds.add(openId);
        }

    }

    /**
     * Reloads the valid rows as full bos_user objects by id, so all fields are available, not only
     * the prepared ones. Returns null when no valid rows remain.
     */
    private DynamicObject[] getSelectedUserInfo(BeforeOperationArgs e) {

        List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
        if (Utils.isListEmpty(dataEntityList)) {
            return null;
        }

        List<Long> userIds = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity obj : dataEntityList) {
            DynamicObject userObj = obj.getDataEntity();
            userIds.add(userObj.getLong("id"));
        }
        return BusinessDataServiceHelper.load(userIds.toArray(),
            BusinessDataServiceHelper.newDynamicObject("bos_user").getDataEntityType());
    }

    private void getOpenIdByPhone(List<YzjUserModel> noOpenIdUserList, List<String> openIds) {
        if (noOpenIdUserList.isEmpty()) {
            return;
        }
        // 通过手机号批量获取OpenId
        getYzjUserService().getUser(0, noOpenIdUserList);

        for (YzjUserModel userModel : noOpenIdUserList) {
            String openId = userModel.getOpenId();
            // Blank OpenIds and OpenIds already in the list are skipped as well.
            if (StringUtils.isNotBlank(openId) && "1".equals(userModel.getStatus())
                && !openIds.contains(openId)) {
                // 只有状态为“1”的人员才加入操作名单
                openIds.add(openId);
            }
        }
    }

    public IYzjUserService getYzjUserService() {
        if (yzjUserService == null) {
            yzjUserService = YzjServiceFactory.getUserService();
        }
        return yzjUserService;
    }

    public void setYzjUserService(IYzjUserService yzjUserService) {
        this.yzjUserService = yzjUserService;
    }

}
