/*
 * Stand-in for the database driver's interface of that name (see OracleDriver): java.sql.Statement as the
 * stand-in driver hands it out.
 */
package oracle.jdbc;

public interface OracleStatement extends java.sql.Statement {
}
