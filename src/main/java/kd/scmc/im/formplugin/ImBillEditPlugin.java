/*
 * Base edit plugin for inventory bills. It fills defaults on new bills and offers empty enable
 * hooks for subclasses. Header hooks run after binding. Entry hooks run for each row when the grid
 * binds and when rows are added to billentry, with a flag that is true when the bill or row has a
 * source bill. It also gives helpers for currency precision, the org's company and value setting
 * with or without change events.
 */
package kd.scmc.im.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;

/**
 * 库存单据编辑插件基类：字段可用性钩子、无事件赋值、精度与结算组织
 */
public class ImBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is added only when the form has a billentry grid; without one,
        // entryGridBindData is never called.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    /**
     * 新单默认值：业务日期为当天，结算币别（及本位币、汇率表）为库存组织的本位币
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Defaults are set between beginInit and endInit, with no early return between them.
        model.beginInit();
        // An existing biztime is kept; only an empty one is set to now.
        if (model.getValue("biztime") == null) {
            model.setValue("biztime", TimeServiceHelper.now());
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        Map<String, Long> currency = org == null ? null : CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
        // settlecurrency is filled only when empty. currency and exratetable are overwritten
        // whenever the bill has a currency field. No org or no currency data leaves all three as
        // they are.
        if (currency != null && model.getValue("settlecurrency") == null) {
            model.setValue("settlecurrency", currency.get("baseCurrencyID"));
        }
        if (currency != null && getBill().containsProperty("currency")) {
            model.setValue("currency", currency.get("baseCurrencyID"));
            model.setValue("exratetable", currency.get("exchangeRateTableID"));
        }
        model.endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setHeadEnable();
        setEnable4IsDraw(isDraw());
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        for (RowDataEntity row : e.getRows()) {
            setBillEntryEnable(row);
            setBillEntryEnable4IsDraw(row, isDraw(row.getDataEntity()));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Rows added to other entries don't run the entry hooks.
        if ("billentry".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                setBillEntryEnable(row);
                setBillEntryEnable4IsDraw(row, isDraw(row.getDataEntity()));
            }
        }
    }

    protected void setHeadEnable() {
    }

    protected void setEnable4IsDraw(boolean isDraw) {
    }

    protected void setBillEntryEnable(RowDataEntity row) {
    }

    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
    }

    protected DynamicObject getBill() {
        return this.getModel().getDataEntity();
    }

    /**
     * 币别字段上的精度，币别为空时取 2
     */
    protected int getPrecision(String currencyField, String precisionProp) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue(currencyField);
        // Example: a currency whose precision property is 4 gives 4; no currency gives 2.
        return currency == null ? 2 : currency.getInt(precisionProp);
    }

    /**
     * 组织所属的法人公司（结算组织）
     */
    protected Object getCompanyByOrg(Long orgId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        // A null result from the org service gives null rather than an error.
        return company == null ? null : company.get("id");
    }

    protected void setValue(String key, Object value, int rowIndex, boolean fireChange) {
        // The flag is held in a thread-local for one setValue. Removing it in finally means later
        // calls on the same thread don't inherit it, even after an exception.
        DataChangeHelper.triggerChangeEventLocal.set(fireChange);
        try {
            this.getModel().setValue(key, value, rowIndex);
        } finally {
            DataChangeHelper.triggerChangeEventLocal.remove();
        }
    }

    protected void setValue(String key, Object value, boolean fireChange) {
        DataChangeHelper.triggerChangeEventLocal.set(fireChange);
        try {
            this.getModel().setValue(key, value);
        } finally {
            DataChangeHelper.triggerChangeEventLocal.remove();
        }
    }

    protected InvSchemeService getInvSchemeService() {
        return new InvSchemeService(this.getModel());
    }

    /**
     * 下推生成的单据（有来源单据的行）
     */
    private boolean isDraw() {
        for (DynamicObject row : getBill().getDynamicObjectCollection("billentry")) {
            if (isDraw(row)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDraw(DynamicObject row) {
        // A row counts as drawn from a source when srcbillid is non-zero, and isDraw() is true as
        // soon as any row qualifies.
        return row.getLong("srcbillid") != 0L;
    }
}
