// Stand-in for the host's TX: opens JDBC transactions on the current thread; DB runs its SQL in the innermost one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            STACK.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current thread's innermost transaction connection, or null. */
    public static Connection current() {
        TXHandle handle = STACK.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
