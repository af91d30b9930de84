/*
 * Drives a replacement-material text field on each entry row of a bill form. Clicking the field
 * first requires the row's manubill value, warning and cancelling when it is blank. Otherwise it
 * opens a stock-row list filtered by mainbillid, choosing the list entity from the bill's entity
 * name. When the list closes, closedCallBack loads the first picked row and writes its material
 * number, material, row id, row sequence and stock bill number into the current row. Clearing the
 * text empties those four fields, and changing manubill clears the text.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftReqOutBillComponentsEdit extends AbstractBillPlugIn implements ClickListener {

	/**
	 * ENTITY_MATERIALREPLACE is also the click control key and the close-callback action id, which
	 * ties beforeClick to closedCallBack.
	 */
	public static final String ENTITY_MATERIALREPLACE = "materialreplace";
	public static final String ENTITY_MATERIALREP = "materialrep";
	public static final String ENTITY_STOCKENTRYID = "stockentryid";
	public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
	public static final String ENTITY_ENTITY = "billentry";
	/**
	 * The entity name is compared with KEY_BILL to pick the list and stock bill entities; any
	 * other name uses ENTITYID_OUTMATERIALREPLACE_F7 with KEY_OUTSTOCK_BILL.
	 */
	public static final String KEY_BILL = "im_mdc_mftfeedorder";
	public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
	public static final String KEY_STOCK_BILL = "pom_mftstock";
	public static final String ENTITY_MANUBILL = "manubill";
	public static final String ENTITY_STOCKBILLNO = "stockbillno";
	public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
	public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control is cast to TextEdit, so the materialreplace control must be of that type for
		// this listener to register.
		TextEdit materialReplaceEdit = this.getView().getControl(ENTITY_MATERIALREPLACE);
		materialReplaceEdit.addClickListener(this);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control con = (Control)evt.getSource();
		String key = con.getKey();
		if(key.equals(ENTITY_MATERIALREPLACE)) {
			// closedCallBack reads the current row again, so results land on whichever row is
			// current when the list closes.
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTITY_ENTITY);
			String manubill= (String) this.getModel().getValue(ENTITY_MANUBILL,entryCurrentRowIndex);
			String name = this.getModel().getDataEntityType().getName();
			if(StringUtils.isBlank(manubill)) {
				String orderNoName = queryName(ENTITY_MANUBILL,name);
				// queryName returns the manubill field's display name for the message, or null if
				// the field is not found.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%2$s。", "MftReqOutBillComponentsEdit_0", "scmc-mm-mdc"), entryCurrentRowIndex+1, orderNoName));
				evt.setCancel(true);
				return;
			}
			// mainbillid both filters the list rows by entryid and, in closedCallBack, is the key
			// for loading the stock bill.
			Long mainbillid = (Long)this.getModel().getValue("mainbillid");
			String stockName = ENTITYID_OUTMATERIALREPLACE_F7;
			if(StringUtils.equals(name,KEY_BILL)) {
				stockName = ENTITYID_MATERIALREPLACE_F7;
			}
			QFilter qfList = new QFilter("entryid", "=", mainbillid);
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
			// closedCallBack only reads the returned rows when the action id matches this key.
			CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_MATERIALREPLACE);
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qfList.toArray()));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		EntryGrid entryGrid = this.getView().getControl("billentry");
		// When no grid row is selected, the handler returns before reading the change set.
		if (entryGrid.getSelectRows().length == 0) {
			return;
		} else {
			// Only the first change is handled, and its row index is used by both branches.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String key = e.getProperty().getName();
			if(ENTITY_MATERIALREPLACE.equals(key)) {
				String materialreplace = (String)this.getModel().getValue(ENTITY_MATERIALREPLACE,rowIndex);
				// Blank text clears the material, stock row id, row sequence and stock bill
				// number, so the row keeps no link to a stock row it no longer names.
				if (StringUtils.isBlank(materialreplace)) {
					this.getModel().setValue(ENTITY_MATERIALREP,null,rowIndex);
					this.getModel().setValue(ENTITY_STOCKENTRYID,null,rowIndex);
					this.getModel().setValue(ENTITY_STOCKENTRYSEQ,null,rowIndex);
					this.getModel().setValue(ENTITY_STOCKBILLNO,null,rowIndex);
				}
			}
			if(ENTITY_MANUBILL.equals(key)) {
				String orderno = (String)this.getModel().getValue(ENTITY_MANUBILL,rowIndex);
				// A new order clears the replacement text, because a row picked for the old order
				// belongs to a different bill.
				this.getModel().setValue(ENTITY_MATERIALREPLACE,null,rowIndex);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if(ENTITY_MATERIALREPLACE.equals(actionId)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTITY_ENTITY);
			// A cancelled list returns null or no rows, which leaves the row untouched; otherwise
			// only the first picked row is used.
			if (rows != null && !rows.isEmpty()) {
				Object pkValue = rows.get(0).getPrimaryKeyValue();
				String name = this.getModel().getDataEntityType().getName();
				String  stockName = ENTITYID_OUTMATERIALREPLACE_F7;
				String stock = KEY_OUTSTOCK_BILL;
				// This is the same name test as in beforeClick, so the row loads from the entity
				// that was listed: for im_mdc_mftfeedorder it loads from im_mdc_mftstockf7 and
				// reads billno from pom_mftstock.
				if(StringUtils.equals(name,KEY_BILL)) {
					stockName = ENTITYID_MATERIALREPLACE_F7;
					stock = KEY_STOCK_BILL;
				}
				DynamicObject mftstockf7= BusinessDataServiceHelper.loadSingle(pkValue,stockName);
				if(mftstockf7==null)return;
				DynamicObject materialid = (DynamicObject)mftstockf7.get("materialid");
				if (materialid != null) {
					// The text takes the master record's number; if materialid or masterid is
					// null, the text is left as it was.
					DynamicObject masterid = materialid.getDynamicObject("masterid");
					if(null!=masterid) {
						String number = masterid.getString("number");
						this.getModel().setValue(ENTITY_MATERIALREPLACE,number, entryCurrentRowIndex);
					}
				}

				// These writes run even when materialid is null, so materialrep can become null
				// while stockentryid still holds the picked key.
				this.getModel().setValue(ENTITY_MATERIALREP,materialid, entryCurrentRowIndex);
				this.getModel().setValue(ENTITY_STOCKENTRYID,pkValue, entryCurrentRowIndex);
				this.getModel().setValue(ENTITY_STOCKENTRYSEQ,mftstockf7.get("rowseq"), entryCurrentRowIndex);
				Long mainbillid =(Long)this.getModel().getValue("mainbillid");
				// Only billno is loaded; if no bill has that id, the stock bill number is left
				// unchanged.
				DynamicObject stockBill= BusinessDataServiceHelper.loadSingle(mainbillid,stock,"billno");
				if(null!=stockBill){
					this.getModel().setValue(ENTITY_STOCKBILLNO,stockBill.get("billno"), entryCurrentRowIndex);
				}
			}
		}
	}

	/**
	 * Returns the field's localized display name, or its property name when that is empty, and
	 * null when the entity has no such field.
	 */
	public static String queryName(String field,String entityNum) {
		Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
		IDataEntityProperty iDataEntityProperty = allFieldMap.get(field);
		if (iDataEntityProperty != null) {
			String strname = iDataEntityProperty.getName();
			LocaleString name=iDataEntityProperty.getDisplayName();
			if (!name.isEmpty()) {
				strname = name.toString();
			}
			return strname;
		}
		return null;
	}
}
