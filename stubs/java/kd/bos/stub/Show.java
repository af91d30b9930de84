// Stand-in for the client's display of values: how the console prints a field value.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Show {

    /** A number without trailing zeros, a date, a reference as id[number], a collection as its size. */
    public static String value(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).size() + " rows";
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            String number = obj.containsProperty("number") ? obj.getString("number") : null;
            return obj.getPkValue() + (number == null || number.isEmpty() ? "" : "[" + number + "]");
        }
        return String.valueOf(v);
    }
}
