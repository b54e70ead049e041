// Stand-in for the host's OperationStatus: whether a form opens new data, or loads its object to edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, VIEW, EDIT
}
