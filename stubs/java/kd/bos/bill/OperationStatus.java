// Stand-in for the Cosmic bill operation status (kd.bos.bill.OperationStatus).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
