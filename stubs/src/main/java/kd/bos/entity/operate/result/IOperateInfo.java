// Stand-in for the host's IOperateInfo: one message of an operation about one object.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
