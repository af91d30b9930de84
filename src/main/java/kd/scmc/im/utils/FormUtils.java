/*
 * Registers the plugin as the before-selection listener on each named base-data control its view
 * returns. The plugin must implement BeforeF7SelectListener, or the cast throws
 * ClassCastException.
 */
package kd.scmc.im.utils;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtils {

    /**
     * 给基础资料字段注册F7选择前监听，界面上没有的字段跳过
     */
    public static void addF7Listener(AbstractFormPlugin plugin, String[] fieldKeys) {
        for (String key : fieldKeys) {
            BasedataEdit edit = plugin.getView().getControl(key);
            if (edit != null) {
                edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }
}
