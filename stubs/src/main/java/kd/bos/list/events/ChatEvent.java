// Stand-in for the host's ChatEvent: a chat about to start from a list; a plug-in may cancel it.
package kd.bos.list.events;

import kd.bos.form.events.CancelEvent;

public class ChatEvent extends CancelEvent {
    public ChatEvent(Object source) {
        super(source);
    }
}
