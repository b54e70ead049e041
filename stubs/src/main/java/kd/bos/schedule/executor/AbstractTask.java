// Stand-in for the host's AbstractTask: a scheduled task; the scheduler (here: the caller) runs execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
