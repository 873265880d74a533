/*
 * Stand-in for the database driver's result set (see OracleDriver), adding getCLOB.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

public interface OracleResultSet extends ResultSet {
    CLOB getCLOB(int columnIndex) throws SQLException;
}
