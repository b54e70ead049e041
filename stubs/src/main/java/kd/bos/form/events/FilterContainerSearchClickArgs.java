// Stand-in for the host's FilterContainerSearchClickArgs: the search button of a list's filter panel was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
