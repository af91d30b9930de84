// Stand-in for the Cosmic entry row click listener (kd.bos.form.control.events.RowClickEventListener).
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent e) {
    }
}
