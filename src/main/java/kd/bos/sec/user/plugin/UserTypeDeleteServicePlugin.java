/*
 * Sets the ignorerefentityids option to bos_user_history when validators are added for the
 * user-type delete operation.
 */
package kd.bos.sec.user.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class UserTypeDeleteServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String ignoreRefEntityIds = "bos_user_history";
        this.getOption().setVariableValue("ignorerefentityids", ignoreRefEntityIds);
    }
}
