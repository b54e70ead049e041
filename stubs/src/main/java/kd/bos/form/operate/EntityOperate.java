// Stand-in for the host's EntityOperate: an operation of the entity, run through the operation pipeline with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate extends FormOperate {
    private final OperateOption option;

    public EntityOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
