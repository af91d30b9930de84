// Stand-in for the Cosmic list plug-in base (kd.bos.list.plugin.AbstractListPlugin): setFilter runs when a list shows.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }
}
