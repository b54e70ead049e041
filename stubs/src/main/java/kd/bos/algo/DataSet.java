// Stand-in for the host's DataSet: the rows of a query, iterable or read with hasNext/next.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
