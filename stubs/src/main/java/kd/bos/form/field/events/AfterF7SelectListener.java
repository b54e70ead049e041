// Stand-in for the host's AfterF7SelectListener: told when rows were picked in an F7.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
