// Stand-in for the Cosmic progress listener (kd.bos.form.control.events.ProgresssListener, the platform's spelling).
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
