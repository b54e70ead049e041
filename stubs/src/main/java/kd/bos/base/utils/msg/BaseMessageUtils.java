// Stand-in for the host's BaseMessageUtils: showLoading just runs the action (there is no loading mask here).
package kd.bos.base.utils.msg;

import kd.bos.form.IFormView;

public class BaseMessageUtils {

    public static void showLoading(IFormView view, Runnable action) {
        action.run();
    }
}
