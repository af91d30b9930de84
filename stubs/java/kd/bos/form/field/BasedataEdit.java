// Stand-in for the Cosmic reference field control (kd.bos.form.field.BasedataEdit): its lookup listeners get beforeF7Select.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    public BasedataEdit(IFormView view, String key) {
        super(view, key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen("f7", listener);
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().getAllFields().get(getKey());
    }
}
