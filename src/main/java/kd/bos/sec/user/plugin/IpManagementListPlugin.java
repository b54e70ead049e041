/*
 * Limits this list to administrators. preOpenForm cancels opening with a localized message when
 * the current user is not an admin, and chat cancels every chat event unconditionally.
 */
package kd.bos.sec.user.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class IpManagementListPlugin extends AbstractListPlugin {


    @Override
    public void chat(ChatEvent e) {

        e.setCancel(true);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The request context holds the user id as a string, so it is parsed to long here; a
        // non-numeric id would throw NumberFormatException.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));

        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "IpManagementListPlugin_0","IpManagementEditPlugin",new Object[0]));
        }

    }
}
