// Stand-in for the host's YzjEmailParam: a request to change the e-mail of the directory user with an open id.
package kd.bos.yzj.model.user;

public class YzjEmailParam {

    private final String openId;
    private final String email;

    public YzjEmailParam(String openId, String email) {
        this.openId = openId;
        this.email = email;
    }

    public String getOpenId() {
        return openId;
    }

    public String getEmail() {
        return email;
    }
}
