// Stand-in for the Cosmic show-form helper (kd.bos.form.ShowFormHelper).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setMultiSelect(isMultiSelect);
        return p;
    }
}
