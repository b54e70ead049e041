// Stand-in for the host's PermApiConst: the id of the third security strategy entry.
package kd.bos.permission.constant;

public class PermApiConst {
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
