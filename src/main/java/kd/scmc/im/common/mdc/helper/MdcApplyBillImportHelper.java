/*
 * Hands after-import handling of an apply bill to an MdcApplyBillImport built from the event,
 * model, view and plugin, and offers two null-tolerant helpers. One treats null, empty strings and
 * a zero Long as empty; the other reads an id from a DynamicObject or a Long.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分录导入
 *
 */
public class MdcApplyBillImportHelper {


    /**
     * 导入后事件
     */
    public static void afterImportData(ImportDataEventArgs e, IDataModel model, IFormView view, AbstractFormPlugin plugin) {

        MdcApplyBillImport mdcApplyBillImport = new MdcApplyBillImport(e, model, view, plugin);
        mdcApplyBillImport.doAfterImportData();

    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return StringUtils.isEmpty((String) obj);
        } else if (obj instanceof Long) {
            if ((Long) obj == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Any other type, such as an Integer or a String id, yields null rather than a converted
     * value.
     */
    public static Long getDyObjId(Object dyObj) {

        if (dyObj == null) {
            return null;
        }

        if (dyObj instanceof DynamicObject) {
            return ((DynamicObject) dyObj).getLong("id");
        } else if (dyObj instanceof Long) {
            return (Long) dyObj;
        }

        return null;

    }


}
