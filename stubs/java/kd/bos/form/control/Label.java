// Stand-in for the Cosmic label control (kd.bos.form.control.Label): its text is printed.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.stub.FormView;

public class Label extends Control {

    private String text;

    public Label(IFormView view, String key) {
        super(view, key);
    }

    public void setText(String text) {
        if (!text.equals(this.text)) {
            ((FormView) view).print("label " + getKey() + ": " + text);
        }
        this.text = text;
    }
}
