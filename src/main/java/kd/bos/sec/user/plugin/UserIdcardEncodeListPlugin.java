/*
 * Sets the encrypted bos_user field of the encoding operation to the idcard property.
 */
package kd.bos.sec.user.plugin;

/**
 * 人员身份证号字段加密
 */
public class UserIdcardEncodeListPlugin extends UserFieldEncodeServicePlugin {

    /**
     * 身份证编码加密
     */
    @Override
    protected String getEncodeProperty() {
        return "idcard";
    }

}
