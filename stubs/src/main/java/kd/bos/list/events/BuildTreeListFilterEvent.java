// Stand-in for the host's BuildTreeListFilterEvent: the list filters of the focused tree node; plug-ins add them.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelEvent;
import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends CancelEvent {
    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void addQFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
