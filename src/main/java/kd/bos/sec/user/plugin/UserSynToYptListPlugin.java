/*
 * Runs a manual sync for users picked from a list of sync-failure log rows. A click on the sync
 * button collects the selected log keys, reads each log row's user id, loads those users, and
 * hands them to UserSynToYptTask as a manual run. Every outcome after a non-empty selection ends
 * in an OK message box tied to the same callback id. confirmCallBack refreshes the list when that
 * box is closed with a Cancel result.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.task.SynTypeEnum;
import kd.bos.sec.user.task.UserSynToYptTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class UserSynToYptListPlugin extends AbstractListPlugin {


    /**
     * 同步按钮
     */
    private static final String KEY_BTN_SYN = "btn_syn";

    /**
     * Failure-log entity behind this list; the selected primary keys are looked up here to find
     * which users to sync.
     */
    private static final String ENTITY_USER_SYN_FAIL_LOG = "bos_user_syntoyptfaillog";

    private static final String SELECT_LOG_FIELDS = "user";

    private static final String FIELD_USER = "user";
    /**
     * Fields loaded on each bos_user object before it is handed to the sync task.
     */
    private static final String SELECT_USER_FIELDS
            = "number,fuid,phone,birthday,email,name,enable,gender,username,idcard,usertype,isregisted,isactived";

    private static final String SYSTEM_TYPE = "bos-sec-user";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_BTN_SYN);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (KEY_BTN_SYN.equals(itemKey)) {
            // An empty selection stops with a prompt that has no callback listener, so no list
            // refresh follows it.
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showConfirm(ResManager.loadKDString("请选择需要同步的数据。", "UserSynToYptListPlugin_0",SYSTEM_TYPE,new Object[0]), MessageBoxOptions.OK, null);
                return;
            }

            // One listener is shared by every later message box, so confirmCallBack can recognise
            // all of them by the button key.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(KEY_BTN_SYN, this);
//查询
            List<Object> ids = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                ids.add(row.getPrimaryKeyValue());
            }
            QFilter filter = new QFilter("id", "in", ids);

            // If none of the selected ids still exists in the log entity, the rows are treated as
            // already synchronized and the user is asked to refresh.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    ENTITY_USER_SYN_FAIL_LOG, SELECT_LOG_FIELDS, filter.toArray());
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                this.getView().showConfirm(ResManager.loadKDString("选中的数据已经被同步，请刷新列表。", "UserSynToYptListPlugin_1",SYSTEM_TYPE,new Object[0]), MessageBoxOptions.OK,
                        callBackListener);
                return;
            }
            List<Long> userIds = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The log's user field holds a user id; for example, two log rows for users 101
                // and 102 give the filter id in (101, 102).
                userIds.add(dynamicObject.getLong(FIELD_USER));
            }
            QFilter userFilter = new QFilter("id", "in", userIds);

            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", SELECT_USER_FIELDS, userFilter.toArray());
            // Log rows can exist while their users no longer load; the same refresh message is
            // shown in that case.
            if(users==null||users.length==0){
                this.getView().showConfirm(ResManager.loadKDString("选中的数据已经被同步，请刷新列表。", "UserSynToYptListPlugin_1",SYSTEM_TYPE,new Object[0]), MessageBoxOptions.OK,
                        callBackListener);
                return;
            }
            UserSynToYptTask synTask = new UserSynToYptTask();
            // The loaded array is copied into an ArrayList, so the task receives a list that can
            // be resized.
            List<DynamicObject> list=new ArrayList<>(Arrays.asList(users));
            // The text the task returns is shown as is, as the result of the sync.
            String message = synTask.executeSynUser(RequestContext.get(),list , SynTypeEnum.MANUAL);
            this.getView().showConfirm(message, MessageBoxOptions.OK,
                    callBackListener);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Cancel result from a box raised with this button's callback id reloads the
        // billlistap list; other results and other boxes leave the list unchanged.
        if (MessageBoxResult.Cancel == result && KEY_BTN_SYN.equals(callBackId)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }


}
