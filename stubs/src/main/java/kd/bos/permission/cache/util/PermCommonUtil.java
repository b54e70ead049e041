// Stand-in for the host's PermCommonUtil: refuses to open a form for a user who is not an administrator.
package kd.bos.permission.cache.util;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermCommonUtil {
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancel(true);
            e.setCancelMessage("只有管理员才能打开此页面。");
        }
    }
}
