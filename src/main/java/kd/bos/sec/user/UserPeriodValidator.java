/*
 * Enforces the user's validity end date. An empty end date is filled with the default from
 * Utils.getEndDate and passes without checks. A changed end date must not fall before the
 * reference date from Utils.getDate(0), and cannot be set on a forbidden user.
 */
package kd.bos.sec.user;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * 用户有效期校验器
 */
public class UserPeriodValidator extends AbstractValidator{

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        Date currDateStartTime = Utils.getDate(0);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Filling the default here also changes the entity that is later saved.
            if(ObjectUtils.isEmpty(dataEntity.getDate("useenddate"))) {
                // 未设置结束时间时使用默认结束日期
                dataEntity.set("useenddate", Utils.getEndDate());
            }else {
                // An end date that is set but unchanged is not checked again, even if it is
                // already past.
                if(UserOperationUtils.isPropertyChanged(dataEntity, "useenddate")) {
                    Date entTime = dataEntity.getDate("useenddate");
                    // Both checks run, so one row can get two errors.
                    if(entTime.compareTo(currDateStartTime) < 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("使用系统结束时间需大于当前日期。", "UserPeriodValidator_0", "bos-sec-user"));
                    }
                    if(dataEntity.getBoolean("isforbidden")) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“用户禁用”为否的记录才能设置用户时效。", "UserPeriodValidator_1", "bos-sec-user"));
                    }
                }
            }
        }
    }

}
