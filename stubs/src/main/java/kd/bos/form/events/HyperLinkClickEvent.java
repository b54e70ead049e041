// Stand-in for the host's HyperLinkClickEvent: a click on a list cell's link (source: the BillList).
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
