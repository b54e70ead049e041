// Stand-in for the host's YzjApiRes: the outcome of one directory call for one id.
package kd.bos.yzj.model;

public class YzjApiRes {

    private final String msgId;
    private final boolean success;
    private final Object msg;

    public YzjApiRes(String msgId, boolean success, Object msg) {
        this.msgId = msgId;
        this.success = success;
        this.msg = msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getMsg() {
        return msg;
    }
}
