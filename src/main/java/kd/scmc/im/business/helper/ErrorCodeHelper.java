/*
 * Shows a message on a plugin's view, choosing the display by type: a tip notification, an error
 * notification, or a message box for any other value, including null.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ErrorCodeHelper {

    /**
     * 在插件的界面上提示消息，type 为 tip / error / 其它（消息框）
     */
    public static void showErrorCode(String msg, String errorCode, String type, String title, String detail, int duration,
                                     String url, Object[] args, Object extra, AbstractFormPlugin plugin) {
        if ("tip".equals(type)) {
            plugin.getView().showTipNotification(msg);
        } else if ("error".equals(type)) {
            plugin.getView().showErrorNotification(msg);
        } else {
            plugin.getView().showMessage(msg);
        }
    }
}
