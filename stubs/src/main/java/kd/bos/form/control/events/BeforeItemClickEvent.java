// Stand-in for the host's BeforeItemClickEvent: a toolbar item click about to happen; a plug-in may cancel it.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEvent;

public class BeforeItemClickEvent extends CancelEvent {
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
