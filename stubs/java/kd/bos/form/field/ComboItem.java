// Stand-in for the Cosmic drop-down item (kd.bos.form.field.ComboItem).
package kd.bos.form.field;

public class ComboItem {

    private Object caption;
    private Object value;

    public Object getCaption() {
        return caption;
    }

    public void setCaption(Object caption) {
        this.caption = caption;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
