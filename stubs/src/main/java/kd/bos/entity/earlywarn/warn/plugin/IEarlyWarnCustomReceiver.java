// Stand-in for the host's IEarlyWarnCustomReceiver: chooses who receives a warning about the warned objects.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnCustomReceiver {
    List<Long> getReceiverIds(EarlyWarnContext ctx, DynamicObject[] dataEntities);
}
