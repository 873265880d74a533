/*
 * Part of the database driver stand-in (see OracleDriver): wraps H2's connections, statements and
 * result sets in the driver's interfaces. It adds statement batching and getCLOB, and rewrites
 * only the syntax of the project's SQL that H2 does not parse: value_name.geturl(), owner-qualified
 * procedure names (MDSYS.RDF_APIS.X) and named arguments (name=> ?).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.CLOB;

final class StandIn implements InvocationHandler {
    private final Object target;
    private int batchSize = 1;
    private int pending = 0;

    private StandIn(Object target) {
        this.target = target;
    }

    static <T> T wrap(Object target, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new StandIn(target)));
    }

    static String rewrite(String sql) {
        return sql.replaceAll("(?i)\\.value_name\\.geturl\\(\\)", ".value_name")
                  .replaceAll("\\b[A-Za-z_]\\w*\\.([A-Za-z_]\\w*\\.[A-Za-z_][\\w$#]*\\s*\\()", "$1")
                  .replaceAll("\\b[A-Za-z_]\\w*\\s*=>\\s*", "");
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("setExecuteBatch")) {
            batchSize = (Integer) args[0];
            return null;
        } else if (name.equals("sendBatch")) {
            return sendBatch();
        } else if (name.equals("getCLOB")) {
            return new CLOB(((ResultSet) target).getClob((Integer) args[0]));
        } else if (name.equals("executeUpdate") && args == null && batchSize > 1) {
            ((PreparedStatement) target).addBatch();
            // Queued rows are sent only when the batch size is reached or sendBatch is called. A
            // commit, or closing the statement, is passed straight to H2 and does not send them
            // here, whereas the driver's own update batching sends pending rows on those calls.
            return ++pending >= batchSize ? sendBatch() : 0;
        }
        if (args != null && args.length > 0 && args[0] instanceof String &&
            (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
            args[0] = rewrite((String) args[0]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
        if (result instanceof ResultSet) {
            return wrap(result, OracleResultSet.class);
        } else if (result instanceof PreparedStatement && !(result instanceof CallableStatement)) {
            return wrap(result, OraclePreparedStatement.class);
        } else if (result instanceof Statement && !(result instanceof PreparedStatement)) {
            return wrap(result, OracleStatement.class);
        }
        return result;
    }

    private int sendBatch() throws SQLException {
        int sent = 0;
        if (pending > 0) {
            for (int count : ((PreparedStatement) target).executeBatch()) {
                sent += count;
            }
            pending = 0;
        }
        return sent;
    }
}
