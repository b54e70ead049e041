/*
 * Shows the tip for a disabled user-name check only while that check is switched off, updating it
 * whenever the setting changes.
 */
package kd.bos.sec.user.plugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class UserBillParamPlugin extends AbstractBasePlugIn {

    private static final String ENABLE_USER_NAME_CHECK="enableusernamecheck";
    private static final String CLOSE_USER_NAME_CHECK_TIPS="closeusernamechecktips";


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Matches by substring, so any property whose name contains this key triggers the update.
        if(propName.contains(ENABLE_USER_NAME_CHECK)){
            //校验关闭时显示提示
            boolean isClose=(boolean) getModel().getValue(ENABLE_USER_NAME_CHECK);
            // The value read is the enable flag itself, so the tips are hidden while the check is
            // on.
            this.getView().setVisible(!isClose,CLOSE_USER_NAME_CHECK_TIPS);
        }
    }


}
