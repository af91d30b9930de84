// Stand-in for the Cosmic confirmation callback (kd.bos.form.ConfirmCallBackListener): the answer goes to the plug-in's confirmCallBack.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
