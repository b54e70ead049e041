// Stand-in for the host's BillList: the grid of a list view (its selection, focused row, count and refresh).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentRow();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public int queryBillDataCount() {
        return list().getDataCount();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void setBillFormId(String billFormId) {
        list().setBillFormId(billFormId);
    }
}
