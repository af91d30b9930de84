// Stand-in for the platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String name);

    String getString(String name);

    BigDecimal getBigDecimal(String name);

    Boolean getBoolean(String name);

    Date getDate(String name);

    Integer getInteger(String name);

    Long getLong(String name);
}
