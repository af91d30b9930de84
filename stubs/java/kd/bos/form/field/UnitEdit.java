// Stand-in for the Cosmic unit field control (kd.bos.form.field.UnitEdit).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class UnitEdit extends BasedataEdit {

    public UnitEdit(IFormView view, String key) {
        super(view, key);
    }

    /** The unit lookup's own filter: id in the units of the row's material (its master's base unit); plug-ins widen it. */
    public QFilter materialUnitFilter(IDataModel model, int row) {
        List<Object> ids = new ArrayList<>();
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        if (master != null && master.getDynamicObject("baseunit") != null) {
            ids.add(master.getDynamicObject("baseunit").getPkValue());
        }
        return new QFilter("id", "in", ids);
    }
}
