/*
 * Adds a PositionDeleteValidator to the operation's validators after calling the base
 * onAddValidators, so the validator runs for each operation that uses this plugin.
 */
package kd.bos.sec.user.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class PositionDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PositionDeleteValidator());
    }
}
