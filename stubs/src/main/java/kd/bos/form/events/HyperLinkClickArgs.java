// Stand-in for the host's HyperLinkClickArgs: a list link about to open its bill; a plug-in may cancel it.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
