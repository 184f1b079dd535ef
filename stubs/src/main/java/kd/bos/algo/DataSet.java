// 宿主平台的替身（在此运行本项目用）：查询结果集，逐行读取。
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Iterator<Row> it;

    public DataSet(List<Row> rows) {
        this.it = rows.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Row next() {
        return it.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return it;
    }

    /**
     * Empty here; platform DataSet releases resources on close.
     */
    @Override
    public void close() {
    }
}
