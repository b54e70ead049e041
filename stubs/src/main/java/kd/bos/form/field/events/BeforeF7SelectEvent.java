// Stand-in for the host's BeforeF7SelectEvent: an F7 list about to open for a field; a plug-in may change its parameter or
// cancel it.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEvent;

public class BeforeF7SelectEvent extends CancelEvent {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final int row;
    private final Object originalValue;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter, int row,
        Object originalValue) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.row = row;
        this.originalValue = originalValue;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public Object getOriginalValue() {
        return originalValue;
    }
}
