/*
 * Operation plugin whose only job is to register UserPeriodValidator, so that end-date rules are
 * checked when a user's validity period is changed.
 */
package kd.bos.sec.user;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 修改用户的有效期
 */
public class UserPeriodSetServicePlugin extends AbstractOperationServicePlugIn{

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        UserPeriodValidator validator = new UserPeriodValidator();
        e.addValidator(validator);
    }

}
