// Stand-in for the host's KDBizEvent: a business event on the event bus.
package kd.bos.bec.model;

public class KDBizEvent {
}
