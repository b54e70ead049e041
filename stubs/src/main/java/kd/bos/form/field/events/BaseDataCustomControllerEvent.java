// Stand-in for the host's BaseDataCustomControllerEvent: a list asks its base-data controller for filters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters;
    private final BasedataControllerSourceEnum sourceEnum;

    public BaseDataCustomControllerEvent(IFormView view, ListShowParameter listShowParameter, List<QFilter> qfilters,
        BasedataControllerSourceEnum sourceEnum) {
        super(view);
        this.listShowParameter = listShowParameter;
        this.qfilters = qfilters;
        this.sourceEnum = sourceEnum;
    }

    /** The list view that asks. */
    public IFormView getView() {
        return (IFormView) getSource();
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }
}
