// Stand-in for the Cosmic bill data model (kd.bos.mvc.bill.BillModel).
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.stub.FormView;

public class BillModel extends AbstractFormDataModel {

    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }

    /** the console is a client: nothing comes from the web API */
    public boolean isFromWebApi() {
        return false;
    }
}
