/*
 * Limits a bill list to bills whose bill type form is im_mdc_mftproorder. It gives save, submit,
 * unsubmit, audit and unaudit a batch size option, and also flags unaudit as manual.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.common.mdc.enums.OperateEnum;

public class MftreqoutbillPOMListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billtype.billformid", QCP.equals,"im_mdc_mftproorder"));
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The set is built again on each call from the OperateEnum names, and the operation key is
        // matched against it exactly.
        Set<String> op= Sets.newHashSet(new String[] { OperateEnum.SAVE.getName(), OperateEnum.SUBMIT.getName(),
                OperateEnum.UN_SUBMIT.getName(), OperateEnum.AUDIT.getName(), OperateEnum.UN_AUDIT.getName()});
        if(op.contains(operateKey)){
            // The batch size is passed as the string "1000" through the option variables rather
            // than as a number.
            operate.getOption().setVariableValue("batchop_batchsize", "1000");
        }
        // This check is separate from the set test, so an unaudit key can carry both option
        // variables.
        if ("unaudit".equals(operateKey)) {
            operate.getOption().setVariableValue("ismanual", "true");
        }
    }
}
