// Stand-in for the Cosmic close callback (kd.bos.form.CloseCallBack): a closing child form calls the plug-in's closedCallBack.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
