// Stand-in for the host's IEventServicePlugin: a handler the event bus calls with each subscribed event.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
