// Stand-in for the Cosmic progress bar (kd.bos.form.control.ProgressBar): once started, `wait` delivers onProgress to its listeners.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.stub.FormView;

public class ProgressBar extends Control {

    private boolean running;
    private int percent;
    private String text;

    public ProgressBar(IFormView view, String key) {
        super(view, key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listen("progress", listener);
    }

    /**
     * Here start only sets the flag, and listeners run once per explicit progress() call, whereas
     * the platform's client polls them repeatedly while the bar runs.
     */
    public void start() {
        running = true;
    }

    public void run(boolean run) {
        running = run;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent, String text) {
        show(percent, text);
    }

    /** one progress round: the listeners fill the event, the bar shows what changed */
    public void progress() {
        ProgressEvent e = new ProgressEvent(this);
        List<Object> listeners = ((FormView) view).listeners("progress", getKey());
        for (Object l : listeners.toArray()) {
            ((ProgresssListener) l).onProgress(e);
        }
        show(e.getProgress() < 0 ? percent : e.getProgress(), e.getText() == null ? text : e.getText());
    }

    private void show(int percent, String text) {
        if (percent != this.percent || text != null && !text.equals(this.text)) {
            ((FormView) view).print("progress " + getKey() + ": " + percent + "% " + (text == null ? "" : text.trim()));
        }
        this.percent = percent;
        this.text = text;
    }
}
