/*
 * Before an audit or unaudit runs from the list, this plugin puts the list view's bill form id
 * into the operation's option variable layoutname. Other operation keys pass through with their
 * options unchanged.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

/**
 *  生产委外申请单模板列表插件
 */
public class MdcApplyBillTplListPlugin extends AbstractListPlugin {

	/**
	 * 单据操作前事件中，对审核反审核操作填入模板参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if ("audit".equals(operateKey) || "unaudit".equals(operateKey)) {
			String name = ((ListView) getView()).getBillFormId();
			op.getOption().setVariableValue("layoutname", name);
		}
	}
}
