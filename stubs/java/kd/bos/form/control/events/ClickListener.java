// Stand-in for the Cosmic click listener (kd.bos.form.control.events.ClickListener).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}
