/*
 * Sync user source kinds, each with a fixed long code: DINGDING 2, WXQYH 3, WELINK 4.
 */
package kd.bos.sec.user.task;

/**
 * 同步人员类型枚举
 */
public enum SynUserTypeEnum {

    DINGDING(2),

    WXQYH(3),

    WELINK(4);

    private long value;

    private SynUserTypeEnum(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

}
