/*
 * Stand-in for the database server's JDBC driver, which can't be had here. It takes
 * jdbc:oracle:thin:@HOST:PORT:SID and opens the embedded H2 database in the file SID (relative to
 * the working directory; host and port are not used, user and password are H2's), where the SQL
 * objects of stubs/rdf/setup.sql stand in for the server's RDF store. jdbc:oracle:kprb:, inside a
 * Java routine called from SQL, is the calling session's own connection.
 */
package oracle.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    private static final String THIN = "jdbc:oracle:thin:@";
    private static final String KPRB = "jdbc:oracle:kprb:";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        Connection h2;
        if (url.startsWith(KPRB)) {
            h2 = org.h2.Driver.load().connect("jdbc:default:connection", info);
        } else if (url.startsWith(THIN)) {
            String[] hostPortSid = url.substring(THIN.length()).split(":", 3);
            if (hostPortSid.length != 3) {
                throw new SQLException("Expected " + THIN + "HOST:PORT:SID, got " + url);
            }
            h2 = org.h2.Driver.load().connect("jdbc:h2:" + new File(hostPortSid[2]).getAbsolutePath() +
                ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;INIT=RUNSCRIPT FROM 'classpath:/stubs/rdf/setup.sql'", info);
        } else {
            return null;
        }
        return StandIn.wrap(h2, OracleConnection.class);
    }

    public boolean acceptsURL(String url) {
        return url.startsWith(THIN) || url.startsWith(KPRB);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
