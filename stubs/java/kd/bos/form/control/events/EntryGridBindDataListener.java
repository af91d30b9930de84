// Stand-in for the Cosmic entry grid data-binding listener (kd.bos.form.control.events.EntryGridBindDataListener).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
