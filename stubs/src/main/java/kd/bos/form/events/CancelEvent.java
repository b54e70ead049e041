// Stand-in for the host's cancelable event: the base of the events a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
    private boolean cancel;

    public CancelEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
