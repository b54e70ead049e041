// Stand-in for the host's ShowFormHelper: builds the show parameter of a list (a lookup list unless told otherwise).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, true);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
        boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
