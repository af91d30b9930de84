/*
 * Limits a bill list to bills whose bill type form is im_mdc_mftreturnorder, and flags unaudit
 * operations started from the list as manual.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class MftReqOutReturnListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        // This filter goes in as the list's core base-data filter.
        qFilters.add(new QFilter("billtype.billformid", QCP.equals,"im_mdc_mftreturnorder"));
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("unaudit".equals(operateKey)) {
            // The flag travels as an operation option variable; other operation keys get no
            // option.
            operate.getOption().setVariableValue("ismanual", "true");
        }
    }
}
