// Stand-in for the host's BaseMessage: message codes have no texts here, so it returns the code and its arguments.
package kd.bos.base.utils.msg;

import java.util.Arrays;
import java.util.stream.Collectors;

public class BaseMessage {

    public static String getMessage(String code) {
        return code;
    }

    public static String getMessage(String code, Object... args) {
        if (args == null || args.length == 0) {
            return code;
        }
        return code + ":" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(","));
    }
}
