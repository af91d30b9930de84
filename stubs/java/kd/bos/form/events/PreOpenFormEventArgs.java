// Stand-in for the Cosmic pre-open event (kd.bos.form.events.PreOpenFormEventArgs).
package kd.bos.form.events;

import java.util.EventObject;

/**
 * This stub has no show parameter or cancel flag, unlike Cosmic's event.
 */
public class PreOpenFormEventArgs extends EventObject {

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
