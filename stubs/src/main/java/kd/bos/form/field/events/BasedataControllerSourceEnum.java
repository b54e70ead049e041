// Stand-in for the host's BasedataControllerSourceEnum: where a base-data controller is applied (a list or an F7 lookup list).
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    LIST, F7
}
