// Stand-in for the host's BillOperationStatus: the status of a bill form, with its number.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), VIEW(1), EDIT(2);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
