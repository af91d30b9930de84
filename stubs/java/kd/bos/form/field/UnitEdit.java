// Stand-in for the Cosmic unit field control (kd.bos.form.field.UnitEdit).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class UnitEdit extends BasedataEdit {

    public UnitEdit(IFormView view, String key) {
        super(view, key);
    }
}
