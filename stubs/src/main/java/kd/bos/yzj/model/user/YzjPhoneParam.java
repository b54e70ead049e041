// Stand-in for the host's YzjPhoneParam: a request to change the phone of the directory user with an open id.
package kd.bos.yzj.model.user;

public class YzjPhoneParam {

    private final String openId;
    private final String phone;

    public YzjPhoneParam(String openId, String phone) {
        this.openId = openId;
        this.phone = phone;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPhone() {
        return phone;
    }
}
