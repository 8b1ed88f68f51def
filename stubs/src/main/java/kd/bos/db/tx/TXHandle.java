// Stand-in for the platform's transaction handle: the last close commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private int depth;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    Connection connection() {
        return connection;
    }

    void join() {
        depth++;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        TX.end();
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
