/*
 * Blocks deleting a custom user type while any enabled user still holds it. Each entity is checked
 * on its own, and a hit adds one error naming the user's number and the type's name.
 */
package kd.bos.sec.user.plugin;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@Deprecated
public class UserTypeDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateReference(dataEntity);
        }
    }

    private void validateReference(ExtendedDataEntity dataEntity) {

        DynamicObject userTypeObj = dataEntity.getDataEntity();

        // 系统预置的类型不校验
        if (userTypeObj.getBoolean("ispreset")) {
            return;
        }

        // 待删除的用户类型id
        String userTypeId = userTypeObj.getPkValue().toString();

        // usertype can hold several ids joined by commas, so four patterns are needed; for id 5
        // they match "5", "5,7", "3,5" and "3,5,7" but not "15" or "55,7".
        QFilter filter = new QFilter("usertype", "=", userTypeId);
        // 多个用户类型
        // 第一个
        filter = filter.or(new QFilter("usertype", "like", userTypeId + "," + "%"));
        // 最后一个
        filter = filter.or(new QFilter("usertype", "like", "%" + "," + userTypeId));
        // 中间
        filter = filter.or(new QFilter("usertype", "like", "%" + "," + userTypeId + "," + "%"));

        // 只查用户可用的
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The enable filter and the id filter are combined, so a user holding the type but
        // disabled does not block deletion.
        QFilter[] filters = new QFilter[] {enableFilter, filter};

        String selectFields = "number";

        // 只需查出一条即可判断是否被引用
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "UserTypeDeleteValidator.validateReference", "bos_user", selectFields, filters, "", 1)) {

            for (Row row : ds) {
                this.addErrorMessage(dataEntity, UserMessage.getMessage("M00060",
                    new Object[] {row.getString("number"), userTypeObj.getString("name")}));
            }
        }
    }

}
