// Stand-in for the host's ListFilterParameter: the filters a list is opened with (a list of filters and one more).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public ListFilterParameter() {
    }

    /**
     * This stub ignores orderBy; the platform's ListFilterParameter keeps it as the list's sort
     * order.
     */
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
