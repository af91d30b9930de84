/*
 * When a new bill is created, its material type is set to C. A bill whose status is A is also
 * given the bill type numbered im_mdc_omreqapplybill_BT_S. The business type numbered WX110 is set
 * only when that bill type has to be replaced. The F7 selection handler does nothing.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 委外业务 委外申请单插件
 */

public class MdcOmApplyBillEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = getModel();
		// 新建单据的时候，设置物料类型为C
		model.setValue("materialtype", "C");
		// Bills in any other status keep whatever bill type and business type they already carry.
		if (!"A".equals((String) model.getValue("billstatus"))) {
			return;
		}
		// 单据类型不是默认单据类型时，设置默认单据类型和业务类型WX110
		QFilter qf = new QFilter("number", "=", "im_mdc_omreqapplybill_BT_S");
		DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] { qf });
		DynamicObject billtype = (DynamicObject) model.getValue("billtype");
		// An empty bill type or one with a different primary key is replaced. A matching bill type
		// leaves the business type untouched.
		if (ObjectUtils.isEmpty(billtype) || !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
			model.setValue("billtype", billTypeQuery);
			DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] { new QFilter("number", "=", "WX110") });
			model.setValue("biztype", biztype);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
	}

}
