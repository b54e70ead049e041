// Stand-in for the host's MessageBoxOptions: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, YesNo
}
