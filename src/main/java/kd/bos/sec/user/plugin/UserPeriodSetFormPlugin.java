/*
 * Dialog that sets the use end date for one or more users passed in as comma-separated ids.
 * afterCreateNewData copies the ids into the model and pre-fills the date. With exactly one id it
 * uses that user's stored date or Utils.getEndDate(); with several it leaves the date empty. On
 * btnok, beforeClick cancels the click when the date is empty. Otherwise click writes the date to
 * every loaded user, runs the save operation, logs each user that saved, returns the result to the
 * parent and closes.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * User period setting page
 */
public class UserPeriodSetFormPlugin extends AbstractFormPlugin {

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    this.addClickListeners(new String[] { "btnok" });

  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // get the passed parameter
    FormShowParameter fsp = this.getView().getFormShowParameter();
    Object userIds = fsp.getCustomParam("userids");
    this.getModel().setValue("userids", userIds);

    initUseEndDate(userIds);
  }

  private void initUseEndDate(Object userIds) {
    Date useEndDate = null;

    // A value such as "101,102" splits into two ids.
    String[] split = userIds.toString().split(",");
    // Several users may have different dates, so none is pre-filled.
    if (split.length > 1) {
      useEndDate = null;
    }
    else if (split.length == 1) {
      // query the original user information
      DynamicObject userObj = QueryServiceHelper.queryOne("bos_user", "useenddate",
          new QFilter[] { new QFilter("id", "=", Long.valueOf(split[0])) });

      useEndDate = userObj.getDate("useenddate");

      // A user with no stored end date is shown Utils.getEndDate() instead of an empty field.
      if (useEndDate == null)
        useEndDate = Utils.getEndDate();
    }

    this.getModel().setValue("useenddate", useEndDate);
  }

  /**
   * Check that the end date is filled in before confirming
   */
  @Override
  public void beforeClick(BeforeClickEvent evt) {
    super.beforeClick(evt);
    Button button = (Button) evt.getSource();
    // Only btnok is validated; other buttons pass through unchanged.
    if (!ObjectUtils.isEmpty(button) && "btnok".equals(button.getKey())) {
      Object useEndDate = this.getModel().getValue("useenddate");
      if (ObjectUtils.isEmpty(useEndDate)) {
        // The field label for the message comes from the bos_usergroup_userperiod metadata, so the
        // tip shows the field's display name.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_usergroup_userperiod");
        DynamicProperty fieldProperty = dataEntityType.getProperty("useenddate");
        this.getView().showTipNotification(
            String.format(ResManager.loadKDString("请填写“%s”。", "UserPeriodSetFormPlugin_0", "bos-sec-user"), fieldProperty.getDisplayName()));
        // Cancelling here keeps click from running, so no save happens without a date.
        evt.setCancel(true);
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Button button = (Button) evt.getSource();
    String key = button.getKey();
    if ("btnok".equals(key)) {

      DynamicObject userPeriodSetObj = this.getModel().getDataEntity();

      DynamicObject[] userObjArr = this.loadSelectedUserObjs(userPeriodSetObj);

      // The entered date, passed through UserOperationUtils.getDateStartTime with 0, is the single
      // value written to every selected user.
      Date endTime = UserOperationUtils.getDateStartTime(userPeriodSetObj.getDate("useenddate"), 0);

      for (DynamicObject userObj : userObjArr) {
        Date oldUseEndDate = userObj.getDate("useenddate");
        userObj.set("useenddate", endTime);
        // When the old date is empty or equal to the new one, the business-changed flag for
        // useenddate is set by hand at the property's ordinal, so the save sees the field as
        // changed.
        if (oldUseEndDate == null || endTime.compareTo(oldUseEndDate) == 0) {// old date is null or the same
          DynamicProperty property = userObj.getDynamicObjectType().getProperty("useenddate");
          DataEntityState dataEntityState = userObj.getDataEntityState();
          dataEntityState.setBizChanged(property.getOrdinal(), true);
        }
      }

      OperateOption operateOption = OperateOption.create();
      // Saves all users in one operation; the result reports which primary keys succeeded.
      OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bos_user", userObjArr,
          operateOption);

      // Logs are written only for users the save reported as successful.
      addLogs(userObjArr,operationResult);

      // The parent receives the whole OperationResult, including failures.
      this.getView().returnDataToParent(operationResult);
      this.getView().close();
    }
  }

  private void addLogs(DynamicObject[] userObjArr, OperationResult operationResult) {
    List<Object> successPkIds = operationResult.getSuccessPkIds();
    // Nothing is logged when no user saved.
    if(CollectionUtils.isEmpty(successPkIds)){
      return;
    }

    List<AppLogInfo> logs = new ArrayList<>(successPkIds.size());
    String opName = ResManager.loadKDString("用户时效设置", "UserPeriodSetFormPlugin_1", "bos-sec-user");
    // %s is filled with each user's number in the loop below.
    String opDescription = ResManager.loadKDString("编号%s，用户时效设置成功。", "UserPeriodSetFormPlugin_2", "bos-sec-user");
    String appId=this.getView().getFormShowParameter().getAppId();
    for (DynamicObject userObj : userObjArr) {
      Object id = userObj.getPkValue();
      // Relies on the pk value from load equalling the entry in successPkIds; users whose save
      // failed are skipped.
      if(!successPkIds.contains(id)){
        continue;
      }
      AppLogInfo log = new AppLogInfo();
      log.setBizObjID("bos_user");
      log.setOpName(opName);
      log.setOpDescription(String.format(opDescription, userObj.get("number")));
      log.setBizAppID(appId);
      logs.add(log);
    }
    if(!CollectionUtils.isEmpty(logs)){
      LogServiceHelper.addBatchLog(logs);
    }
  }

  /**
   * 加载选中用户
   */
  private DynamicObject[] loadSelectedUserObjs(DynamicObject userPeriodSetObj) {
    // Empty ids give an empty array, so the save runs with no users and nothing is logged.
    if(StringUtils.isEmpty(userPeriodSetObj.getString("userids")))
      return new DynamicObject[0];

    String[] userIdArr = userPeriodSetObj.getString("userids").split(",");
    // Each token is parsed with Long.valueOf; a non-numeric token throws NumberFormatException.
    List<Long> userIds = Arrays.stream(userIdArr).map(strId->Long.valueOf(strId)).collect(Collectors.toList());
    // The entity type is taken from a freshly created bos_user object so that load returns full
    // user objects.
    return BusinessDataServiceHelper.load(userIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bos_user").getDynamicObjectType());
  }
}
