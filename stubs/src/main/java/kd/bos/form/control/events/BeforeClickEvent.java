// Stand-in for the host's BeforeClickEvent: a click about to happen on a control; a plug-in may cancel it.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEvent;

public class BeforeClickEvent extends CancelEvent {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
