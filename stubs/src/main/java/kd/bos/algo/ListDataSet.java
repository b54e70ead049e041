// Stand-in engine part: a DataSet over rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListDataSet implements DataSet {
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    public ListDataSet(List<String> columns, List<Object[]> values) {
        for (Object[] row : values) {
            rows.add(new Row(columns, row));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.subList(cursor, rows.size()).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
