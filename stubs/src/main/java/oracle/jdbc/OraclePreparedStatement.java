/*
 * Stand-in for the database driver's prepared statement (see OracleDriver), with its batching:
 * after setExecuteBatch(n), executeUpdate() queues the row and sends the queue once n rows are
 * pending, returning the rows it sent (0 while they wait); sendBatch() sends what is queued.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
    void setExecuteBatch(int batchSize) throws SQLException;

    int sendBatch() throws SQLException;
}
