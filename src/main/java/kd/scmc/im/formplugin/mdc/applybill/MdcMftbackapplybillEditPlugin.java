/*
 * After data is bound to the form, the reqtype drop-down is cut down to its C and D options, read
 * from the im_mdc_mftomreqapplybill entity metadata with their captions. The field is then forced
 * to C unless it already holds D. The new-data handler is empty, so this default is applied at
 * binding and again on every later bind.
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MdcMftbackapplybillEditPlugin extends AbstractBillPlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		MainEntityType type = MetadataServiceHelper.getDataEntityType("im_mdc_mftomreqapplybill");
		ComboProp comboProp = (ComboProp)type.findProperty("reqtype");
		List<ValueMapItem> comboItemvs = comboProp.getComboItems();
		if(comboItemvs.size() > 0) {
			// Items keep their metadata order, and every other value is dropped from the
			// drop-down.
			List<ValueMapItem> collect = comboItemvs.stream().filter(k->"D".equals(k.getValue())||"C".equals(k.getValue())).collect(Collectors.toList());
			List<ComboItem> comboItems = new ArrayList<>(2);
			for(ValueMapItem valueMapItem:collect) {
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(valueMapItem.getName());
				comboItem.setValue(valueMapItem.getValue());
				comboItems.add(comboItem);
			}
			ComboEdit reqTypeControl = this.getView().getControl("reqtype");
			reqTypeControl.setComboItems(comboItems);
		}
		// This runs even when the metadata has no combo items, so a blank or other value still
		// becomes C.
		if(!"D".equals(this.getModel().getValue("reqtype"))) {
			this.getModel().setValue("reqtype", "C");
		}
	}
}
