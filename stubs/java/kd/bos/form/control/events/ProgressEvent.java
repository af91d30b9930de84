// Stand-in for the Cosmic progress event (kd.bos.form.control.events.ProgressEvent): the listener sets progress and text.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private int progress = -1;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
