// Stand-in for the Cosmic control (kd.bos.form.control.Control): a keyed part of a form whose listeners the form calls.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.FormView;

public class Control {

    protected final IFormView view;
    private final String key;

    public Control(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        listen("click", listener);
    }

    protected void listen(String kind, Object listener) {
        List<Object> listeners = ((FormView) view).listeners(kind, key);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
