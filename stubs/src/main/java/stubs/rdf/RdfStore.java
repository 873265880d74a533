/*
 * Stand-in for the database server's RDF store (see oracle.jdbc.OracleDriver): the routines behind
 * the SQL objects of stubs/rdf/setup.sql. A plain store with no reasoner and no partitions: every
 * triple goes straight into MDSYS.RDF_VALUE$ and MDSYS.RDF_LINK$, batch or not.
 */
package stubs.rdf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class RdfStore {
    /** A literal whose lexical form is longer than this is kept in LONG_VALUE. */
    static final int LONGEST_NAME = 4000;

    private static final String IDENTIFIER = "(?:[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";

    /** SDO_RDF.CREATE_RDF_MODEL: a new model over an application table's triple column, and its view. */
    public static void createModel(Connection conn, String model, String table, String column) throws SQLException {
        if (getModelId(conn, model) != null) {
            throw new SQLException("Model " + model + " already exists");
        }
        long id = queryLong(conn, "SELECT COALESCE(MAX(MODEL_ID), 0) + 1 FROM MDSYS.RDF_MODEL$");
        update(conn, "INSERT INTO MDSYS.RDF_MODEL$ VALUES (?, UPPER(?), UPPER(?), UPPER(?))", id, model, table, column);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE VIEW MDSYS.\"RDFM_" + model.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") +
                         "\" AS SELECT * FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = " + id);
        }
    }

    /** SDO_RDF.GET_MODEL_ID: the model's id, or null for a name that names no model. */
    public static Long getModelId(Connection conn, String model) throws SQLException {
        return queryLong(conn, "SELECT MODEL_ID FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = UPPER(?)", model);
    }

    /** DBMS_ASSERT.QUALIFIED_SQL_NAME: the name as given, when it is a (dotted, maybe quoted) SQL name. */
    public static String qualifiedSqlName(String name) throws SQLException {
        if (name == null || !name.matches("\\s*" + IDENTIFIER + "(?:\\s*\\.\\s*" + IDENTIFIER + ")*\\s*")) {
            throw new SQLException("Invalid qualified SQL name: " + name, "44004", 44004);
        }
        return name;
    }

    /** SDO_RDF_TRIPLE_S(model name, subject, property, object). */
    public static String triple(Connection conn, String model, String s, String p, String o) throws SQLException {
        return store(conn, getModelId(conn, model), model, s, p, o);
    }

    /**
     * SDO_RDF_TRIPLE_S(model name, subject, property, object, blank-node model id), or
     * SDO_RDF_TRIPLE_S(model id, subject, property, object, 'BATCH').
     */
    public static String triple(Connection conn, String model, String s, String p, String o, String last)
        throws SQLException {
        return "BATCH".equals(last) ? tripleInModel(conn, model, s, p, o) : triple(conn, model, s, p, o);
    }

    /** SDO_RDF_TRIPLE_S(model id, subject, property, object, 'BATCH', blank-node model id). */
    public static String triple(Connection conn, String model, String s, String p, String o, String batch,
                                String bnModel) throws SQLException {
        return tripleInModel(conn, model, s, p, o);
    }

    private static String tripleInModel(Connection conn, String modelId, String s, String p, String o)
        throws SQLException {
        return store(conn, queryLong(conn, "SELECT MODEL_ID FROM MDSYS.RDF_MODEL$ WHERE MODEL_ID = ?",
                                     Long.valueOf(modelId)), modelId, s, p, o);
    }

    /** Stores the triple once in the model; the result names the model, the link and the three values. */
    private static String store(Connection conn, Long model, String name, String s, String p, String o)
        throws SQLException {
        if (model == null) {
            throw new SQLException("No model " + name);
        }
        long sId = valueId(conn, s);
        long pId = valueId(conn, p);
        long oId = valueId(conn, o);
        Long link = queryLong(conn, "SELECT LINK_ID FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = ? AND START_NODE_ID = ? " +
                              "AND P_VALUE_ID = ? AND END_NODE_ID = ?", model, sId, pId, oId);
        if (link == null) {
            link = queryLong(conn, "SELECT NEXT VALUE FOR MDSYS.RDF_ID_SEQ");
            update(conn, "INSERT INTO MDSYS.RDF_LINK$ VALUES (?, ?, ?, ?, ?, 'N')", link, model, sId, pId, oId);
        }
        return "SDO_RDF_TRIPLE_S(" + model + ", " + link + ", " + sId + ", " + pId + ", " + oId + ")";
    }

    /** The id of an N-Triple term in MDSYS.RDF_VALUE$, added there when it is new. */
    static long valueId(Connection conn, String term) throws SQLException {
        String type;
        String name;
        String literalType = null;
        String language = null;
        String longValue = null;
        int close = term.lastIndexOf('"');
        if (term.startsWith("<") && term.endsWith(">")) {
            type = "UR";
            name = term.substring(1, term.length() - 1);
        } else if (term.startsWith("_:")) {
            type = "BN";
            name = term;
        } else if (term.startsWith("\"") && close > 0) {
            name = term.substring(1, close);
            String suffix = term.substring(close + 1);
            if (suffix.isEmpty()) {
                type = "PL";
            } else if (suffix.startsWith("@")) {
                type = "PL@";
                language = suffix.substring(1);
            } else if (suffix.startsWith("^^<") && suffix.endsWith(">")) {
                type = "TL";
                literalType = suffix.substring(3, suffix.length() - 1);
            } else {
                throw new SQLException("Not an RDF term: " + term);
            }
            if (name.length() > LONGEST_NAME) {
                type = type.substring(0, 2) + "L" + type.substring(2);
                longValue = name;
                name = null;
            }
        } else {
            throw new SQLException("Not an RDF term: " + term);
        }
        Long id = queryLong(conn, "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME IS NOT DISTINCT FROM ? " +
                            "AND VALUE_TYPE = ? AND LITERAL_TYPE IS NOT DISTINCT FROM ? AND LANGUAGE_TYPE " +
                            "IS NOT DISTINCT FROM ? AND CAST(LONG_VALUE AS VARCHAR) IS NOT DISTINCT FROM ?",
                            name, type, literalType, language, longValue);
        if (id == null) {
            id = queryLong(conn, "SELECT NEXT VALUE FOR MDSYS.RDF_ID_SEQ");
            update(conn, "INSERT INTO MDSYS.RDF_VALUE$ VALUES (?, ?, ?, ?, ?, ?)",
                   id, name, type, literalType, language, longValue);
        }
        return id;
    }

    /** RDF_APIS.START_BATCH$(model id, model name, tablespace): marks the model's batch load as under way. */
    public static void startBatch(Connection conn, long modelId, String model, String tablespace) throws SQLException {
        if (queryLong(conn, "SELECT MODEL_ID FROM MDSYS.RDF_BATCH$ WHERE MODEL_ID = ?", modelId) != null) {
            throw new SQLException("A batch load of model " + model + " is already under way", "72000", 13199);
        }
        update(conn, "INSERT INTO MDSYS.RDF_BATCH$ VALUES (?)", modelId);
        // Like the DDL it stands for, starting a batch commits.
        conn.commit();
    }

    /** RDF_APIS.START_BATCH$(model id, model name, tablespace, exchange). */
    public static void startBatch(Connection conn, long modelId, String model, String tablespace, Integer exchange)
        throws SQLException {
        startBatch(conn, modelId, model, tablespace);
    }

    /** RDF_APIS.START_BATCH$(temporary table, model id, model name, tablespace, exchange). */
    public static void startBatch(Connection conn, String tempTable, long modelId, String model, String tablespace,
                                  Integer exchange) throws SQLException {
        startBatch(conn, modelId, model, tablespace);
    }

    /** RDF_APIS.EXCHANGE_MODEL_PART$(model id, tablespace): ends the model's batch load. */
    public static void exchangeModelPart(Connection conn, long modelId, String tablespace) throws SQLException {
        update(conn, "DELETE FROM MDSYS.RDF_BATCH$ WHERE MODEL_ID = ?", modelId);
    }

    private static Long queryLong(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null;
        }
    }

    private static void update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
