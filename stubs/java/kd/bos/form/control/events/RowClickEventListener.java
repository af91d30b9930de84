// Stand-in for the Cosmic entry row click listener (kd.bos.form.control.events.RowClickEventListener): no plug-in handles the click.
package kd.bos.form.control.events;

/**
 * This stub's interface has no methods; Cosmic's declares row click handlers.
 */
public interface RowClickEventListener {
}
