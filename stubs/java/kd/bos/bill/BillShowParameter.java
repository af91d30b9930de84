// Stand-in for the Cosmic bill show parameter (kd.bos.bill.BillShowParameter): opens a bill by id or new.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return super.toString() + (pkId == null ? "" : " pkId=" + pkId) + " status=" + status;
    }
}
