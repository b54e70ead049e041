// Stand-in for the host's Toolbar: a toolbar; item clicks go to the listeners added on it.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        ((FormView) view).addItemClickListener(key, listener);
    }
}
