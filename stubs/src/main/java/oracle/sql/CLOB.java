/*
 * Stand-in for the database driver's CLOB (see oracle.jdbc.OracleDriver): a java.sql.Clob of the
 * embedded database, with the driver's temporary-CLOB constructor.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB implements Clob {
    public static final int DURATION_SESSION = 10;

    private final Clob clob;

    public CLOB(Clob clob) {
        this.clob = clob;
    }

    /** A new empty CLOB; the cache flag and duration make no difference here. */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new CLOB(conn.createClob());
    }

    /** The number of characters worth reading at a time. */
    public int getBufferSize() {
        // This stub always returns 8192, whereas the driver's CLOB works the size out from the
        // LOB's chunk size.
        return 8192;
    }

    public long length() throws SQLException {
        return clob.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        return clob.getSubString(pos, length);
    }

    public Reader getCharacterStream() throws SQLException {
        return clob.getCharacterStream();
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return clob.getCharacterStream(pos, length);
    }

    public InputStream getAsciiStream() throws SQLException {
        return clob.getAsciiStream();
    }

    public long position(String searchstr, long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    public int setString(long pos, String str) throws SQLException {
        return clob.setString(pos, str);
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return clob.setString(pos, str, offset, len);
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        return clob.setAsciiStream(pos);
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        return clob.setCharacterStream(pos);
    }

    public void truncate(long len) throws SQLException {
        clob.truncate(len);
    }

    public void free() throws SQLException {
        clob.free();
    }
}
