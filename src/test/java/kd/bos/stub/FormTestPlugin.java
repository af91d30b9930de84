package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;

/** A form plug-in for the form runtime tests: amount = 2 x qty, a list opened by a button, save refused on demand. */
public class FormTestPlugin extends AbstractBillPlugIn {

    static final List<Object> returned = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnpick");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData change = e.getChangeSet()[0];
        if ("qty".equals(e.getProperty().getName())) {
            getModel().setValue("amount", ((BigDecimal) change.getNewValue()).multiply(new BigDecimal(2)), change.getRowIndex());
        }
    }

    @Override
    public void click(EventObject e) {
        if ("btnpick".equals(((Control) e.getSource()).getKey())) {
            ListShowParameter p = ShowFormHelper.createShowListForm("t_material", true);
            p.setCloseCallBack(new CloseCallBack(this, "pick"));
            getView().showForm(p);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        returned.add(e.getActionId());
        returned.add(e.getReturnData());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if ("save".equals(((FormOperate) e.getSource()).getOperateKey()) && "1".equals(getPageCache().get("nosave"))) {
            e.setCancel(true);
        }
    }
}
