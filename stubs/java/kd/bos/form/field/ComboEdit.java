// Stand-in for the Cosmic drop-down control (kd.bos.form.field.ComboEdit): the items it offers are printed.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class ComboEdit extends Control {

    public ComboEdit(IFormView view, String key) {
        super(view, key);
    }

    /**
     * This stub prints the items; in Cosmic they are sent to the client's drop-down.
     */
    public void setComboItems(List<ComboItem> items) {
        StringBuilder s = new StringBuilder("combo " + getKey() + ":");
        for (ComboItem item : items) {
            s.append(' ').append(item.getValue()).append('=').append(item.getCaption());
        }
        ((FormView) view).print(s.toString());
    }
}
