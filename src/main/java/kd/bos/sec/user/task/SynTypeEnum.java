/*
 * Sync trigger kinds, each with a fixed int code: AUTO is 1, MANUAL is 2.
 */
package kd.bos.sec.user.task;

/**
 * 同步类型枚举
 */
public enum SynTypeEnum {
    /**
     * 自动同步
     */
    AUTO(1),

    /**
     * 手动同步
     */
    MANUAL(2);

    private int value;

    private SynTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
