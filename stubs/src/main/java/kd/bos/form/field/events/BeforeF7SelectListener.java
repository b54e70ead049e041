// Stand-in for the host's BeforeF7SelectListener: told before an F7 list opens for a field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
