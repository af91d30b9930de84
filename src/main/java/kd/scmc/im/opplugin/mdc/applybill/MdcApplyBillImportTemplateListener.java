/*
 * Before the import template is downloaded, fills the drop-down list of the billtype column with
 * the numbers of the bill types registered for form im_mdc_mftomreqapplybill.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MdcApplyBillImportTemplateListener implements ImportTemplateListener{
	public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        QFilter[] qfs = {new QFilter("billformid", "=", "im_mdc_mftomreqapplybill")};
        // Only the number field is loaded, because the drop-down needs nothing else.
        DynamicObject[] billtypes = BusinessDataServiceHelper.load("bos_billtype", "number", qfs);
        List<String> biltypes = new ArrayList<>(16);
        for (DynamicObject billtype : billtypes) {
        	String number = billtype.getString("number");
        	biltypes.add(number);
        }
        evt.getBaseDataDropDownValues().put("billtype",biltypes);
	}
}
