// Stand-in for the host's Button: a button; clicks go through the view's click listeners.
package kd.bos.form.control;

public class Button extends Control {
}
