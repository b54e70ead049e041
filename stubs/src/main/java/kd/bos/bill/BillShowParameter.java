// Stand-in for the host's BillShowParameter: the show parameter of a bill form, with the key of the object to load.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return BillOperationStatus.valueOf(getStatus() == null ? "ADDNEW" : getStatus().name());
    }

    public Integer getBillStatusValue() {
        return getBillStatus().getValue();
    }
}
