// Stand-in for the host's UserMessage: message codes have no texts here, so it returns the code and its arguments.
package kd.bos.base.utils.msg;

public class UserMessage {

    public static String getMessage(String code, Object... args) {
        return BaseMessage.getMessage(code, args);
    }
}
