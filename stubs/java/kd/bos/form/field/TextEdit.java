// Stand-in for the Cosmic text field control (kd.bos.form.field.TextEdit).
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TextEdit extends Control {

    public TextEdit(IFormView view, String key) {
        super(view, key);
    }
}
