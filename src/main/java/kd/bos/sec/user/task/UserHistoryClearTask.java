/*
 * Registers bos_user_history as the single entity for the inherited base-data clearing task to
 * process.
 */
package kd.bos.sec.user.task;

import java.util.List;

import kd.bos.base.task.AbstractBaseDataClearTask;

public class UserHistoryClearTask extends AbstractBaseDataClearTask {

    @Override
    protected void addBaseDataClearParam(List<BaseDataClearParam> paramList) {
        BaseDataClearParam param = new BaseDataClearParam("bos_user_history");
        paramList.add(param);
    }
}
