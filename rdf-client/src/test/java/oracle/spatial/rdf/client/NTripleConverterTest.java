/*
 * Exercises the N-Triple loader and exporter end to end. The command-line programs run in separate
 * JVMs, and the library entry points are called in-process. The database URL contains each test's
 * temporary folder, so every test starts from an empty database. Each test creates its tables and
 * models through plain SQL, runs a load, and then checks either the program's output text or row
 * counts in the application table and the MDSYS.RDFM_<model> view.
 */
package oracle.spatial.rdf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

/**
 * Runs the programs as their users do, each in a JVM of its own (their settings are static), on a
 * database stand-in in a folder of the test's own.
 */
class NTripleConverterTest {
    /**
     * Six statements covering IRI objects, a blank node as both subject and object, a language
     * tag, a typed literal, escaped quotes and a 4100-character literal.
     */
    static final List<String> TRIPLES = Arrays.asList(
        "<http://ex.org/John> <http://ex.org/fatherOf> <http://ex.org/Suzie> .",
        "_:b1 <http://ex.org/name> \"Ann Smith\"@en .",
        "<http://ex.org/John> <http://ex.org/knows> _:b1 .",
        "<http://ex.org/Suzie> <http://ex.org/age> \"7\"^^<http://www.w3.org/2001/XMLSchema#int> .",
        "<http://ex.org/Suzie> <http://ex.org/says> \"a \\\"quoted\\\" word\" .",
        "<http://ex.org/Suzie> <http://ex.org/essay> \"" + "x".repeat(4100) + "\" .");

    /**
     * JUnit gives each test a fresh folder, and connect() places the database inside it.
     */
    @TempDir
    Path dir;

    Connection connect() throws SQLException {
        Properties login = new Properties();
        login.put("user", "scott");
        login.put("password", "tiger");
        return new OracleDriver().connect("jdbc:oracle:thin:@127.0.0.1:1521:" + dir.resolve("orcl"), login);
    }

    /**
     * Opens a new connection for each call and runs the statements in order on it.
     */
    void sql(String... statements) throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /**
     * Reads the first column of every row as a string, in the order the query returns them.
     */
    List<String> column(String query) throws SQLException {
        List<String> values = new ArrayList<String>();
        try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    int count(String table) throws SQLException {
        return Integer.parseInt(column("SELECT COUNT(*) FROM " + table).get(0));
    }

    void createModel(String table, String model) throws SQLException {
        // Creates a table with an id column. Tests that need a table without ids create their own
        // instead.
        sql("CREATE TABLE " + table + " (id NUMBER(10), triple SDO_RDF_TRIPLE_S)",
            "CALL SDO_RDF.CREATE_RDF_MODEL('" + model + "', '" + table + "', 'triple')");
    }

    String write(String name, List<String> lines) throws Exception {
        // Writes UTF-8 text and returns the absolute path, so library calls that don't run in the
        // folder can still find the file.
        Files.write(dir.resolve(name), lines, StandardCharsets.UTF_8);
        return dir.resolve(name).toString();
    }

    /**
     * Sorts a copy, so that the export order is not compared and the caller's list stays
     * unchanged.
     */
    static List<String> sorted(List<String> lines) {
        List<String> copy = new ArrayList<String>(lines);
        Collections.sort(copy);
        return copy;
    }

    /** Runs a program of this package in the test's folder; leading -D arguments go to the JVM. */
    String run(String program, String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM, so the programs see the same
        // classes.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path")));
        int i = 0;
        // JVM options must come before the main class. For example, run("X", "-Dskip=2", "a")
        // becomes java -cp ... -Dskip=2 oracle.spatial.rdf.client.X a.
        while (i < args.length && args[i].startsWith("-D")) {
            command.add(args[i++]);
        }
        command.add("oracle.spatial.rdf.client." + program);
        command.addAll(Arrays.asList(args).subList(i, args.length));
        // Runs in the test folder, so relative file names resolve there. Errors are merged into
        // the output that the tests inspect.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading the output to its end before waiting keeps the child from blocking on a full
        // pipe. The exit status is never checked; the tests judge only the text and the database.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output;
    }

    @Test
    void batchLoadsAndExportsTheSameTriples() throws Exception {
        // A comment line at the top and a blank line after the first statement must be passed
        // over, so the total is still 6.
        List<String> file = new ArrayList<String>(TRIPLES);
        file.add(0, "# family");
        file.add(2, "");
        write("family.nt", file);
        createModel("family_rdf_data", "family");
        String out = run("TestNTriple2NDMBatch", "family.nt", "family_rdf_data", "USERS", "family");
        assertTrue(out.contains("Total triples converted: 6"), out);
        assertEquals(6, count("family_rdf_data"));

        // Exports twice, once with the argument 1 and once by model name; each file must hold the
        // same six statements in some order.
        run("TestNDM2NTriple", "byid.nt", "1");
        assertEquals(sorted(TRIPLES), sorted(Files.readAllLines(dir.resolve("byid.nt"))));
        run("TestNDM2NTriple", "bymodels.nt", "-models", "family");
        assertEquals(sorted(TRIPLES), sorted(Files.readAllLines(dir.resolve("bymodels.nt"))));
        // Writing to /dev/full fails with "No space left on device", and the program must print
        // that error.
        assertTrue(run("TestNDM2NTriple", "/dev/full", "1").contains("No space left on device"), "a full disk is reported");
    }

    @Test
    void batchLoadsZipEntriesThroughTemporaryTableInAppendMode() throws Exception {
        // Two entries named part2.nt and part3.nt, holding the first two and the next three
        // statements, for 5 in all.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("data.zip").toFile()))) {
            for (List<String> part : Arrays.asList(TRIPLES.subList(0, 2), TRIPLES.subList(2, 5))) {
                zip.putNextEntry(new ZipEntry("part" + part.size() + ".nt"));
                zip.write(String.join("\n", part).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The table has only the triple column, which matches the justTriple=true setting below.
        sql("CREATE TABLE only_triples (triple SDO_RDF_TRIPLE_S)",
            "CALL SDO_RDF.CREATE_RDF_MODEL('m', 'only_triples', 'triple')");
        String out = run("TestNTriple2NDMBatch", "-DjustTriple=true", "-Dappend=true", "-Ddb.tmp_tab=tmp",
                         "data.zip", "only_triples", "USERS", "m");
        assertTrue(out.contains("Batch loading successful."), out);
        assertEquals(5, count("only_triples"));
        // The model view also holds 5, so the detour through the tmp table reached the model.
        assertEquals(5, count("MDSYS.RDFM_M"));
    }

    @Test
    void loadsRowByRowThroughLibraryCall() throws Exception {
        String file = write("family.nt", TRIPLES);
        createModel("family_rdf_data", "family");
        try (Connection conn = connect()) {
            // The connection is static state of the converter, so it has to be set before the
            // call.
            NTripleConverter.setConnection((OracleConnection) conn);
            NTripleConverter.nTriple2NDM(file, "family_rdf_data", "family", -1);
        }
        // Row-by-row loading numbers rows 1 to 6 in file order.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), column("SELECT id FROM family_rdf_data ORDER BY id"));
        assertEquals(6, count("MDSYS.RDFM_FAMILY"));
    }

    @Test
    void loadsFromRoutineCalledInsideTheDatabase() throws Exception {
        String file = write("family.nt", TRIPLES);
        createModel("inner_data", "inner");
        // Binds an SQL routine name to the static method, so the load is started from inside a
        // database call.
        sql("CREATE ALIAS NTRIPLE2NDM_BATCH_INNER FOR \"oracle.spatial.rdf.client.NTripleConverter.nTriple2NDMBatchInner\"",
            "CALL NTRIPLE2NDM_BATCH_INNER('" + file + "', 'inner_data', 'USERS', 'inner')");
        assertEquals(6, count("inner_data"));
        assertEquals(6, count("MDSYS.RDFM_INNER"));
    }

    @Test
    void refusesBadModelFullTableAndBadTableName() throws Exception {
        write("family.nt", TRIPLES);
        createModel("family_rdf_data", "family");
        assertTrue(run("TestNTriple2NDMBatch", "family.nt", "family_rdf_data", "USERS", "nomodel")
                   .contains("Model ID incorrect. Check model name 'nomodel' parameter."));
        // This first load fills the table, so the next identical run must refuse it.
        run("TestNTriple2NDMBatch", "family.nt", "family_rdf_data", "USERS", "family");
        assertTrue(run("TestNTriple2NDMBatch", "family.nt", "family_rdf_data", "USERS", "family")
                   .contains("Application table contains data. Cannot proceed."));
        // A table name with extra SQL attached is rejected, and the count of 6 shows the table was
        // left untouched.
        assertTrue(run("TestNTriple2NDMBatch", "family.nt", "family_rdf_data; DROP TABLE x", "USERS", "family")
                   .contains("Invalid qualified SQL name"));
        assertEquals(6, count("family_rdf_data"));
    }

    @Test
    void skipsAndStopsByCountedLines() throws Exception {
        write("family.nt", TRIPLES);
        createModel("family_rdf_data", "family");
        String out = run("TestNTriple2NDMBatch", "-Dskip=2", "-Dmax=4", "-DstartID=100",
                         "family.nt", "family_rdf_data", "USERS", "family");
        assertTrue(out.contains("Skipped # of lines 2") && out.contains("Reached max # of lines 4"), out);
        assertEquals(Arrays.asList("100", "101"), column("SELECT id FROM family_rdf_data ORDER BY id"));
    }

    @Test
    void resumesUnfinishedBatchSkippingPreparation() throws Exception {
        List<String> lines = new ArrayList<String>();
        for (int i = 1; i <= 1000; i++) {
            lines.add("<http://ex.org/s" + i + "> <http://ex.org/p> \"" + i + "\" .");
        }
        // Statement 1001 has an unterminated literal, so the first run fails, shows that line and
        // keeps the 1000 rows loaded before it.
        lines.add("<http://ex.org/s1001> <http://ex.org/p> \"1001 .");
        write("big.nt", lines);
        createModel("big", "big");
        assertTrue(run("TestNTriple2NDMBatch", "big.nt", "big", "USERS", "big").contains("\"1001 ."));
        assertEquals(1000, count("big"));

        lines.set(1000, "<http://ex.org/s1001> <http://ex.org/p> \"1001\" .");
        write("big.nt", lines);
        // Skipping the finished lines alone still fails, reporting the SQLException shown.
        assertTrue(run("TestNTriple2NDMBatch", "-Dskip=1000", "big.nt", "big", "USERS", "big")
                   .contains("SQLException 13199"));
        // Adding the next id and skipping preparation completes the load, bringing the table and
        // the model to 1001.
        String out = run("TestNTriple2NDMBatch", "-Dskip=1000", "-DstartID=1001", "-DskipPreparePhase=true",
                         "big.nt", "big", "USERS", "big");
        assertTrue(out.contains("Skip preparation phase...") && out.contains("Batch loading successful."), out);
        assertEquals(1001, count("big"));
        assertEquals(1001, count("MDSYS.RDFM_BIG"));
    }

    @Test
    void printsUsageOnTooFewArguments() throws Exception {
        // With one argument each program prints its usage line.
        assertTrue(run("TestNTriple2NDMBatch", "only.nt").contains(" <NTripleFilename> <tablename> <tablespaceName> "));
        assertTrue(run("TestNDM2NTriple", "only.nt").contains("-models <modelName1> ... <modelNameN>"));
    }
}
