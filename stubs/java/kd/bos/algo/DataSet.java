// Stand-in for the platform's data set: rows in memory.
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    DataSet copy();

    DataSet distinct();

    DataSet filter(String expression, Map<String, Object> params);

    @Override
    void close();
}
