/*
 * Supplies "phone" as the property the inherited encoding service handles.
 */
package kd.bos.sec.user.plugin;

/**
 * 用户表单-手机号加密服务
 */
public class UserPhoneEncodeListPlugin extends UserFieldEncodeServicePlugin {
    @Override
    protected String getEncodeProperty() {
        return "phone";
    }
}
