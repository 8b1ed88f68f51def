// Stand-in for the platform's transactions: one connection per thread, joined by nested handles.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle handle = CURRENT.get();
        if (handle == null) {
            try {
                Connection connection = DB.open();
                connection.setAutoCommit(false);
                handle = new TXHandle(connection);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            CURRENT.set(handle);
        }
        handle.join();
        return handle;
    }

    /** The connection of this thread's open transaction, or null. */
    public static Connection current() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection();
    }

    static void end() {
        CURRENT.remove();
    }
}
