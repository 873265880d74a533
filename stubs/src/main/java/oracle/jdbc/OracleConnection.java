/*
 * Stand-in for the database driver's interface of that name (see OracleDriver): java.sql.Connection as the
 * stand-in driver hands it out.
 */
package oracle.jdbc;

public interface OracleConnection extends java.sql.Connection {
}
