// Stand-in for the Cosmic bill data model (kd.bos.mvc.bill.BillModel).
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.stub.FormView;

public class BillModel extends AbstractFormDataModel {

    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }

    private static volatile boolean webApi;

    /** the console is a client: nothing comes from the web API, except an import run as one ("import FORM FILE webapi") */
    public boolean isFromWebApi() {
        return webApi;
    }

    public static void setFromWebApi(boolean fromWebApi) {
        webApi = fromWebApi;
    }
}
