/*
 * Handles clicks on the user-name label of the personal settings portal. Each click first writes
 * an application log entry for viewing personal information, then opens the current user's
 * bos_user record in a modal, read-only form. The log is written before the form opens, so every
 * click is recorded even if the form fails to show.
 */
package kd.bos.sec.user.portal;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 个人信息插件
 *
 */
public class PersonInformationPlugin extends AbstractFormPlugin implements ClickListener {


    /**
     * 点击用户名的Label
     */
    private static final String LABEL_USERINFO = "labeluserinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(LABEL_USERINFO);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only sources that are form controls carry a key, so other click sources are ignored.
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            if (LABEL_USERINFO.equals(key)) {
                addLog();
                showForm();
            }
        }
    }

    private void showForm() {

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bos_user");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The record shown is always the one for the user of the current request, never a chosen
        // user.
        showParameter.setPkId(RequestContext.get().getCurrUserId());
        // 只读形态
        showParameter.setStatus(OperationStatus.VIEW);
        // Permission is marked as already granted on the show parameter, so the current user can
        // view their own record from this label.
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private void addLog() {
        AppLogInfo log = new AppLogInfo();
        // The log is filed under the personal settings object and the portal app, with a localized
        // operation name and description from the bos-sec-user resources.
        log.setBizObjID("bos_personalsettings");
        log.setOpName(ResManager.loadKDString("个人信息", "PersonInformationPlugin_0", "bos-sec-user", new Object[0]));
        log.setOpDescription(
            ResManager.loadKDString("个人信息查询", "PersonInformationPlugin_1", "bos-sec-user", new Object[0]));
        log.setBizAppID("portal");
        LogServiceHelper.addLog(log);
    }

}
