// Stand-in for the host's AbstractBaseDataClearTask: a scheduled task that purges the rows of the entities its subclass registers.
package kd.bos.base.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public abstract class AbstractBaseDataClearTask extends AbstractTask {

    protected abstract void addBaseDataClearParam(List<BaseDataClearParam> paramList);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        List<BaseDataClearParam> paramList = new ArrayList<>();
        addBaseDataClearParam(paramList);
        for (BaseDataClearParam param : paramList) {
            DeleteServiceHelper.delete(param.getEntityNumber(), null);
        }
    }

    /** An entity whose rows the task purges. */
    public static class BaseDataClearParam {
        private final String entityNumber;

        public BaseDataClearParam(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }
    }
}
