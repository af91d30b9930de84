/*
 * Handles field changes on an application bill's entry. A material change fills the unit and base
 * unit and then recomputes the base quantity. A change of quantity or unit only recomputes the
 * base quantity. All reads and writes go through the model of the view given at construction.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * 申请单字段值变化的公共处理
 */
public class ImApplyBillPropChanged {

    private final IFormView view;

    /**
     * @param view 申请单界面
     * @param plugin 触发变化的插件（其界面即 view）
     */
    public ImApplyBillPropChanged(IFormView view, AbstractFormPlugin plugin) {
        this.view = view;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // The row index comes from the first item of the change set.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (e.getProperty().getName()) {
            case "material":
                this.materialChanged(rowIndex);
                break;
            case "qty":
            case "unit":
                this.setBaseQty(rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 物料变化：带出库存单位、基本单位，重算基本单位数量
     */
    private void materialChanged(int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
        if (material == null) {
            model.setValue("unit", null, rowIndex);
            model.setValue("baseunit", null, rowIndex);
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        DynamicObject unit = material.getDynamicObject("inventoryunit");
        model.setValue("baseunit", master.getDynamicObject("baseunit"), rowIndex);
        // With no inventory unit, the entry unit falls back to the master's base unit.
        model.setValue("unit", unit == null ? master.getDynamicObject("baseunit") : unit, rowIndex);
        // This runs after both units are set, because the conversion reads unit and baseunit from
        // the row.
        this.setBaseQty(rowIndex);
    }

    /**
     * 基本单位数量按物料的单位换算
     */
    private void setBaseQty(int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
        // With no material there is nothing to convert, so baseqty stays as it is.
        if (material == null) {
            return;
        }
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material.getDynamicObject("masterid"),
            (DynamicObject)model.getValue("unit", rowIndex), (BigDecimal)model.getValue("qty", rowIndex),
            (DynamicObject)model.getValue("baseunit", rowIndex));
        model.setValue("baseqty", baseQty, rowIndex);
    }
}
