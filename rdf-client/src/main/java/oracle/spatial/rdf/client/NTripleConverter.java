/*
 * Moves RDF triples between N-Triple text and the Oracle RDF store in both directions over JDBC.
 * loadNTriple reads a plain, zip or jar file line by line, splits each line with NTripleTokenizer
 * and inserts one row per triple into an application table through SDO_RDF_TRIPLE_S. In batch mode
 * that insert run is preceded by a START_BATCH$ call and followed by EXCHANGE_MODEL_PART$.
 * convertLinks goes the other way, joining link rows to RDF_VALUE$ and writing each as an N-Triple
 * line to a Writer. Most load options (start ID, skip, max, encoding, merge mode, fallback
 * connection) are static and so shared by every instance, while streams, batch size, column names
 * and the local connection belong to one instance; the static helpers at the end each build a
 * fresh converter and call one of the two paths.
 */
package oracle.spatial.rdf.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.CLOB;

/**
 * This class converts N-Triple files to Oracle Network Data Model RDF_LINK$ structures,
 * and vice versa.
 */

public class NTripleConverter
{

  /**
   * Destination for progress and status messages; m_psErr receives the last parsed triple and the
   * triple count when a load fails.
   */
  PrintStream m_psOut = null;
  PrintStream m_psErr = null;

  /**
   * Reports to the standard output and error streams; every static helper below uses this
   * constructor.
   */
  public NTripleConverter()
  {
    this.m_psOut = System.out;
    this.m_psErr = System.err;
  }

  public NTripleConverter(PrintStream psOut, PrintStream psErr)
  {
    this.m_psOut = psOut;
    this.m_psErr = psErr;
  }

  /**
   * Serves both as the Oracle update-batching size for the batch-mode insert statements and as the
   * commit interval factor: loadNTriple commits every m_iBatchSize * 40 triples in either mode, so
   * the default 25 commits every 1000 triples. That modulo is computed in both modes, so the size
   * must be positive or it throws ArithmeticException.
   */
  private int m_iBatchSize = 25;
  public void setBatchSize(int iBatchSize)
  {
    m_iBatchSize = iBatchSize;
  }

  /**
   * Target column for the generated row ID; passed through DBMS_ASSERT.QUALIFIED_SQL_NAME before
   * being placed into the INSERT text, and not used at all when ms_bJustTriple is set.
   */
  private String m_szIDColumnName  = "ID";
  /**
   * @return Returns the szIDColumnName.
   */
  public String getIdColumnName()
  {
    return m_szIDColumnName;
  }
  /**
   * @param columnName The szIDColumnName to set.
   */
  public void setIdColumnName(String columnName)
  {
    m_szIDColumnName = columnName;
  }

  /**
   * Column that receives the SDO_RDF_TRIPLE_S value; checked the same way as the ID column before
   * use.
   */
  private String m_szTripleColumnName = "TRIPLE";
  /**
   * @return Returns the szTripleColumnName.
   */
  public String getTripleColumnName()
  {
    return m_szTripleColumnName;
  }
  /**
   * @param columnName The szTripleColumnName to set.
   */
  public void setTripleColumnName(String columnName)
  {
    m_szTripleColumnName = columnName;
  }

  /**
   * Static, so shared by every converter in the JVM. The ID written for the n-th loaded triple is
   * n + m_iStartID - 1; with the default 1 the IDs are 1, 2, 3, and with 500 they are 500, 501,
   * 502.
   */
  private static int m_iStartID = 1;
  /**
   * @return Returns the iStartID.
   */
  public static int getStartID()
  {
    return m_iStartID;
  }
  /**
   * @param id The iStartID to set.
   */
  public static void setStartID(int id)
  {
    m_iStartID = id;
  }

  /**
   * Number of leading non-blank, non-comment lines to pass over without inserting. Skipped lines
   * still advance the line count that m_iMax is compared with, but not the triple count used for
   * IDs. A positive value also lets a batch load proceed into a non-empty application table.
   */
  private static int m_iSkip   = 0;
  /**
   * @return Returns the iSkip.
   */
  public static int getSkip()
  {
    return m_iSkip;
  }
  /**
   * @param skip The iSkip to set.
   */
  public static void setSkip(int skip)
  {
    m_iSkip = skip;
  }

  /**
   * When nonzero, a START_BATCH$ failure with error code 13199 is reported on the output stream
   * and the load continues instead of failing.
   */
  private static int m_iSkipPrepare = 0;
  /**
   * @return Returns the SkipPrepare.
   */
  public static int getSkipPrepare()
  {
    return m_iSkipPrepare;
  }
  /**
   * @param skipPrepare The SkipPrepare to set.
   */
  public static void setSkipPrepare(int skipPrepare)
  {
    m_iSkipPrepare = skipPrepare;
  }

  private static int m_iMax    = 0;
  /**
   * @return Returns the iMax.
   */
  public static int getMax()
  {
    return m_iMax;
  }
  /**
   * @param max The iMax to set.
   */
  public static void setMax(int max)
  {
    m_iMax = max;
  }

  /**
   * When non-null, loadNTriple calls START_BATCH$ with named parameters and passes this name as
   * tempTblName; when null, the positional form without it is used.
   */
  private static String ms_szBatchLoadTmpTabName = null;
  public static String getBatchLoadTmpTabName()
  {
    return ms_szBatchLoadTmpTabName;
  }

  public static void setBatchLoadTmpTabName(String szBatchLoadTmpTabName)
  {
    ms_szBatchLoadTmpTabName = szBatchLoadTmpTabName;
  }

  /**
   * When true, the INSERT statements omit the ID column and its bind, so every triple parameter
   * moves down by one position.
   */
  private static boolean ms_bJustTriple = false;
  /**
   * @return Returns the JustTriple.
   */
  public static boolean getJustTriple()
  {
    return ms_bJustTriple;
  }
  /**
   * @param bJustTriple The JustTriple to set.
   */
  public static void setJustTriple(boolean bJustTriple)
  {
    ms_bJustTriple = bJustTriple;
  }

  /**
   * Character set name for reading input and writing output files; null or blank falls back to the
   * platform default through FileReader, FileWriter or an InputStreamReader built without a
   * charset.
   */
  private static String ms_szEncoding = null;
  /**
   * @return Returns the ms_szEncoding.
   */
  public static String getEncoding()
  {
    return ms_szEncoding;
  }
  /**
   * @param szEncoding The ms_szEncoding to set.
   */
  public static void setEncoding(String szEncoding)
  {
    ms_szEncoding = szEncoding;
  }

  /**
   * Merge-append mode allows a batch load into a non-empty application table and switches
   * START_BATCH$ to the form that also takes ms_iPreserveDataMode as an extra argument.
   */
  private static boolean ms_bMergeAppend = false;
  private static int ms_iPreserveDataMode = 0;
  public static boolean isMergeAppend()
  {
    return ms_bMergeAppend;
  }
  public static int getPreserveDataMode()
  {
    return ms_iPreserveDataMode;
  }
  private boolean skipPreparePhase()
  {
    return getSkipPrepare() != 0;
  }
  public static void setMergeParameters(boolean bMergeAppend, int iPreserveDataMode)
  {
    ms_bMergeAppend = bMergeAppend;
    ms_iPreserveDataMode = iPreserveDataMode;
  }

  /**
   * Fallback connection shared by all instances; copied into m_conn on the first load or
   * conversion of an instance whose local connection is unset.
   */
  private static OracleConnection ms_conn = null;
  public static void setConnection(OracleConnection conn)
  {
    ms_conn = conn;
  }
  /**
   * Connection actually used; once filled from ms_conn it is kept, so a later setConnection call
   * does not change it for this instance.
   */
  private OracleConnection m_conn = null;
  public void setLocalConnection(OracleConnection conn)
  {
    m_conn = conn;
  }

  /**
   * Runs the name through the database's DBMS_ASSERT.QUALIFIED_SQL_NAME and returns the result, so
   * table and column names are checked by the server before loadNTriple concatenates them into SQL
   * text. A name that fails the check raises SQLException from executeQuery. Requires m_conn to be
   * set, which loadNTriple does first.
   */
  private String qualifiedSqlName(String szName) throws SQLException
  {
    PreparedStatement ps = m_conn.prepareStatement("SELECT DBMS_ASSERT.QUALIFIED_SQL_NAME(?) FROM DUAL");
    try {
      ps.setString(1, szName);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getString(1);
    } finally {
      ps.close();
    }
  }

  /**
   * Copies the whole reader into the writer in chunks of up to iBufferSize characters, reusing
   * carr as the buffer, which must hold at least iBufferSize characters. Stops at end of stream
   * and leaves both streams open.
   */
  private void writeClob(char[] carr, int iBufferSize, Reader reader,
                         Writer writer) throws IOException
  {
    int nChars;
    while ((nChars = reader.read(carr, 0, iBufferSize)) != -1)
      writer.write(carr, 0, nChars);
  }

  /**
   * Loads N-Triple statements from a specified file into an application table.
   *
   * @param szFilename   The name of the file to be loaded (plain, .zip or .jar)
   * @param szTabName    The name of the target application table for loading
   * @param szTablespace The tablespace used for batch loading
   * @param szModelName  The name of the target model
   * @param iBNModelID   The model id for blank node loading
   * @param bUseBatch    Use batch mode to load the file.
   * @throws Exception
   */
  public void loadNTriple(String szFilename, String szTabName, String szTablespace,
                          String szModelName, int iBNModelID,
                          boolean bUseBatch) throws Exception
  {
    // One tokenizer is reused for every line; its getters return the parts from the most recent
    // parse.
    NTripleTokenizer p = new NTripleTokenizer();

    // Any nonzero blank-node model ID turns on blank-node handling; a negative one is later
    // replaced by the looked-up model ID.
    boolean bTreatBlankNode
      = (iBNModelID != 0);
    BufferedReader in = null;
    int nTriples = 0;
    int nModelID = 0;
    String szSubj = "";
    String szProp = "";
    String szObj = "";

    int nRows = 0;
    int nBNRows = 0;

    boolean bZip = false;
    ZipInputStream zin = null;
    ZipEntry entry = null;

    // Holds the failure so the finally block can close statements, print context and roll back
    // before rethrowing it.
    Exception thrown = null;
    String szBatchLoadTmpTabName = getBatchLoadTmpTabName();
    // Insert into application table always
    OraclePreparedStatement psInsAppTabNormObj = null;
    OraclePreparedStatement psInsAppTabBNObj = null;

    try {
      if(m_conn == null)
      {
        m_conn = ms_conn;
      }
      if(m_conn == null)
      {
        throw new Exception("DB Connection is null.");
      }

      // Commits are issued explicitly below, so the rollback on failure undoes everything since
      // the last periodic commit.
      m_conn.setAutoCommit(false);

      szTabName = qualifiedSqlName(szTabName);

      // Archives are read as one continuous stream of lines: the reader wraps the current entry,
      // and the main loop moves to the next entry whenever the current one ends. Only the first
      // entry is opened here.
      if (szFilename.endsWith(".zip") || szFilename.endsWith(".jar"))
      {
        bZip = true;

        if (szFilename.endsWith(".zip"))
        {
          zin = new ZipInputStream(new FileInputStream(szFilename));
        }
        else
        {
          zin = new JarInputStream(new FileInputStream(szFilename));
        }
        entry = zin.getNextEntry();

        m_psOut.println("Now processing entry " + entry.getName());
        if (entry.getSize() > 0)
        {
          m_psOut.println(" size " + entry.getSize() + ", compressedSize " + entry.getCompressedSize());
        }
        m_psOut.flush();
        if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0) {
          in = new BufferedReader(new InputStreamReader(zin, ms_szEncoding));
        } else {
          in = new BufferedReader(new InputStreamReader(zin));
        }
      }
      else
      {
        if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0) {
          in = new BufferedReader(new InputStreamReader(new FileInputStream(szFilename), ms_szEncoding));
        } else {
          in = new BufferedReader(new FileReader(szFilename));
        }
      }

      String szSql = null;
      // Resolves the model name to its numeric ID; if no row comes back nModelID stays 0 and the
      // load is rejected below.
      PreparedStatement ps = m_conn.prepareStatement("SELECT SDO_RDF.GET_MODEL_ID(?) id FROM DUAL");
      ps.setString(1, szModelName);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        nModelID = rs.getInt(1);
      }
      ps.close();

      // Order matters: a positive blank-node ID must equal the model ID, for example model ID 7
      // with iBNModelID 7 proceeds while 8 throws. A negative iBNModelID is replaced by the model
      // ID. This check runs before the zero test, so an unknown model combined with a positive
      // iBNModelID reports the mismatch message.
      if (bTreatBlankNode) {
        if (iBNModelID > 0 && nModelID != iBNModelID) {
          throw new Exception("Mismatch between the model ID " + nModelID +
                              " and the blank-node model ID " + iBNModelID + ". Check model name parameter.");
        } else {
          iBNModelID = nModelID;
        }
      }

      if (nModelID == 0) {
        throw new Exception("Model ID incorrect. Check model name '" + szModelName + "' parameter.");
      }

      if (bUseBatch)
      {
        PreparedStatement stmt = null;

        // Batch loading refuses a non-empty application table unless merge-append is on or a skip
        // count is set.
        stmt = m_conn.prepareStatement("SELECT COUNT(*) cnt FROM " + szTabName + " ");
        ResultSet rs1 = stmt.executeQuery();
        if (rs1.next()) {
          if (rs1.getInt("cnt") != 0) {
            if (!isMergeAppend() && getSkip() == 0)
            {
              stmt.close();
              throw new Exception("Application table contains data. Cannot proceed.");
            }
          }
        }
        stmt.close();

        CallableStatement cstmt = null;
        try {
          // call the start_batch (preparation only)
          if (szBatchLoadTmpTabName != null) {
            // Four call shapes: named parameters when a temp table name is set, positional
            // otherwise, each with or without the preserve-data-mode argument for merge-append.
            // The bind positions below follow the same split.
            if (isMergeAppend()) {
              szSql = "{ call MDSYS.RDF_APIS." +
                "START_BATCH$(tempTblName=> ?, model_id=> ?, model_name=> ?, " +
                "rdf_tablespace=>?, exchange=>?) }";
            } else {
              szSql = "{ call MDSYS.RDF_APIS." +
                "START_BATCH$(tempTblName=> ?, model_id=> ?, model_name=> ?, " +
                  "rdf_tablespace=>?, exchange=>null) }";
            }
          } else {
            if (isMergeAppend()) {
              szSql = "{ call MDSYS.RDF_APIS." +
                "START_BATCH$(?, ?, ?, ?) }";
            } else {
              szSql = "{ call MDSYS.RDF_APIS." +
                "START_BATCH$(?, ?, ?) }";
            }
          }
          cstmt = m_conn.prepareCall(szSql);

          // The named form binds the temp table name first, so model ID, model name and tablespace
          // sit one position later than in the positional form.
          if (szBatchLoadTmpTabName != null)
          {
            cstmt.setString(1, szBatchLoadTmpTabName);
            cstmt.setInt(2, nModelID);
            cstmt.setString(3, szModelName);
            cstmt.setString(4, szTablespace);
            if (isMergeAppend()) {
              cstmt.setInt(5, getPreserveDataMode());
            }
          }
          else
          {
            cstmt.setInt(1, nModelID);
            cstmt.setString(2, szModelName);
            cstmt.setString(3, szTablespace);
            if (isMergeAppend()) {
              cstmt.setInt(4, getPreserveDataMode());
            }
          }

          cstmt.execute();
          cstmt.close();
        }
        catch(SQLException e)
        {
          // Only with the skip-prepare option is error code 13199 tolerated; every other error,
          // and any error without that option, ends the load.
          if (skipPreparePhase()) {
            int nErrorCode = e.getErrorCode();
            if (nErrorCode == 13199) { // already started
              m_psOut.println("Skip preparation phase...");
            } else {
              throw e;
            }
          } else {
            m_psOut.println("SQLException " + e.getErrorCode());
            throw e;
          }

        }

        m_psOut.println("Batch loading started...");
      }
      else
      {
        m_psOut.println("Loading (non-batch style) started...");
      }

      m_psOut.flush();

      // With just-triple off, the ID column leads the column list and its value is bind position
      // 1; iStart below shifts the triple arguments to match.
      String szIdColumnPart = getJustTriple() ? " " : qualifiedSqlName(getIdColumnName()) + ", ";
      String szTripleColumn = qualifiedSqlName(this.getTripleColumnName());

      if (bUseBatch)
      {
        // Batch mode passes the model ID, the three triple parts, the literal 'BATCH' marker and,
        // for blank-node rows, the blank-node model ID to SDO_RDF_TRIPLE_S; hence six arguments
        // for blank-node rows and five for the rest.
        psInsAppTabBNObj
          = (OraclePreparedStatement)
              m_conn.prepareStatement("INSERT INTO " + szTabName + " " +
                                      "(" + szIdColumnPart +
                                             szTripleColumn + ") " +
                                      " VALUES (" + (getJustTriple() ? " " : "?,") +
                                      " SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?, ?)) ");

        psInsAppTabNormObj
          = (OraclePreparedStatement)
              m_conn.prepareStatement("INSERT INTO " + szTabName + " " +
                                      "(" + szIdColumnPart +
                                             szTripleColumn + ") " +
                                      "VALUES (" + (getJustTriple() ? " " : "?,") +
                                      " SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ");

        // Oracle update batching: executeUpdate queues rows and sends them when the queue reaches
        // m_iBatchSize, returning the affected count only then, so the row counters grow in steps;
        // leftovers are sent through sendBatch after the loop.
        psInsAppTabBNObj.setExecuteBatch(m_iBatchSize);
        psInsAppTabNormObj.setExecuteBatch(m_iBatchSize);
      }
      else
      {
        // Non-batch mode passes the model name instead of its ID and no marker: five arguments
        // with the blank-node model ID, four without. Each executeUpdate sends its row at once.
        psInsAppTabBNObj
          = (OraclePreparedStatement)
              m_conn.prepareStatement("INSERT INTO " + szTabName + " " +
                                      "(" + szIdColumnPart +
                                            szTripleColumn + ") " +
                                      " VALUES (" + (getJustTriple() ? " " : "?,") +
                                      " SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ");

        psInsAppTabNormObj
          = (OraclePreparedStatement)
              m_conn.prepareStatement("INSERT INTO " + szTabName + " " +
                                      "(" + szIdColumnPart +
                                             szTripleColumn + ") " +
                                      " VALUES (" + (getJustTriple() ? " " : "?,") +
                                      " SDO_RDF_TRIPLE_S(?, ?, ?, ?)) ");
      }

      long lStartTime = System.currentTimeMillis();

      String szStr = null;
      int nLine = 0;

      while (true)
      {
        // A null line from an archive means only the current entry is exhausted; from a plain file
        // it ends the input through the final else.
        szStr = in.readLine();
        if ( (szStr == null) && bZip)
        {
          entry = zin.getNextEntry();
          if (entry != null)
          {
            m_psOut.println("Now processing entry " + entry.getName());
            if (entry.getSize() > 0)
            {
              m_psOut.println(" size " + entry.getSize() + ", compressedSize " + entry.getCompressedSize());
            }
            m_psOut.flush();
            // Closing the previous reader would also close the shared archive stream, so it is
            // simply replaced by a reader over the new entry.
            if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0) {
              in = new BufferedReader(new InputStreamReader(zin, ms_szEncoding));
            } else {
              in = new BufferedReader(new InputStreamReader(zin));
            }
          }
          else
          {
            break;
          }
        }
        else if (szStr != null)
        {
          // Blank lines and lines starting with '#' are neither counted nor loaded.
          szStr = szStr.trim();
          if (szStr.length() == 0)
            continue;
          if (szStr.charAt(0) == '#')
            continue;

          // nLine counts content lines and drives skip and max; nTriples, incremented later,
          // counts loaded triples and drives IDs, commits and progress output.
          ++nLine;
          if (getSkip() > 0)
          {
            if(nLine <= getSkip() )
            {
              continue;
            }
            else if (nLine == (getSkip() + 1))
            {
              m_psOut.println("Skipped # of lines " + getSkip());
              m_psOut.flush();
            }
          }

          if (getMax() > 0)
          {
            if(nLine > getMax())
            {
              // Breaking here still reaches the final sendBatch, the commit and, in batch mode,
              // the exchange step, so a capped load completes normally.
              m_psOut.println("Reached max # of lines " + getMax());
              break;
            }
          }

          // A parse failure leaves szSubj, szProp and szObj holding the previous line's parts, so
          // the error dump shows the failing line only when the insert fails, not when parsing
          // does.
          p.parse(szStr.trim());
          szSubj = p.getSubject();
          szProp = p.getProperty();
          szObj = p.getObject();

          ++nTriples;
          int iStart = (getJustTriple() ? 0 : 1);
          // Only with blank-node handling on does a triple whose subject or object starts with
          // '_:' take the blank-node statement; otherwise blank nodes go through the normal
          // statement like any other term.
          if (bTreatBlankNode && (szSubj.startsWith("_:") || szObj.startsWith("_:")))
          {
            if (!getJustTriple()) {
              // Because the ID uses nTriples rather than nLine, skipped lines leave no gap: with
              // start ID 1 and skip 5 the first loaded triple still gets ID 1.
              psInsAppTabBNObj.setInt(1, nTriples + getStartID() - 1);
            }
            // Batch statements take the model ID and non-batch statements the model name in this
            // position, matching the two statement shapes prepared above.
            if (bUseBatch)
            {
              psInsAppTabBNObj.setInt(1 + iStart, nModelID);
            }
            else
            {
              psInsAppTabBNObj.setString(1 + iStart, szModelName);
            }
            psInsAppTabBNObj.setString(2 + iStart, szSubj);
            psInsAppTabBNObj.setString(3 + iStart, szProp);

            // Objects of up to 4000 characters bind as strings; a longer one, such as a
            // 5000-character literal, is copied into a session-duration temporary CLOB.
            if (szObj.length() < 4001)
            {
              psInsAppTabBNObj.setString(4 + iStart, szObj);
            }
            else
            {
              CLOB clob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
              clob.setString(1, szObj);
              psInsAppTabBNObj.setClob(4 + iStart, clob);
            }
            if (bUseBatch)
            {
              psInsAppTabBNObj.setString(5 + iStart, "BATCH");
              psInsAppTabBNObj.setInt(6 + iStart, iBNModelID);
            }
            else
            {
              psInsAppTabBNObj.setInt(5 + iStart, iBNModelID);
            }
            nBNRows += psInsAppTabBNObj.executeUpdate();
          }
          else
          {
            if (!getJustTriple()) {
              psInsAppTabNormObj.setInt(1, nTriples + getStartID() - 1);
            }
            if (bUseBatch)
            {
              psInsAppTabNormObj.setInt(1 + iStart, nModelID);
            }
            else
            {
              psInsAppTabNormObj.setString(1 + iStart, szModelName);
            }
            psInsAppTabNormObj.setString(2 + iStart, szSubj);
            psInsAppTabNormObj.setString(3 + iStart, szProp);

            if (szObj.length() < 4001)
            {
              psInsAppTabNormObj.setString(4 + iStart, szObj);
            }
            else
            {
              // szObj is too large, use CLOB TL
              CLOB clob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
              clob.setString(1, szObj);
              psInsAppTabNormObj.setClob(4 + iStart, clob);
            }
            if (bUseBatch)
            {
              psInsAppTabNormObj.setString(5 + iStart, "BATCH");
            }
            nRows += psInsAppTabNormObj.executeUpdate();
          }

          // Periodic commit every m_iBatchSize * 40 triples, every 1000 with the default size, in
          // batch and non-batch mode alike.
          if (nTriples % (m_iBatchSize * 40) == 0)
          {
            m_conn.commit();
          }
          // Progress line every 100,000 triples, with whole seconds elapsed since loading started.
          if (nTriples % 100000 == 0)
          {
            m_psOut.print("\nRows: " + nTriples);
            m_psOut.print(", Elapsed time (sec): ");
            m_psOut.print((System.currentTimeMillis() - lStartTime)/1000);
            m_psOut.println();
            m_psOut.flush();
          }
        }
        else
          break; // end of input
      }

      // Sends what update batching still holds; the blank-node statement can only have queued rows
      // when blank-node handling is on.
      if (bUseBatch)
      {
        if (bTreatBlankNode)
        {
          nBNRows += psInsAppTabBNObj.sendBatch();
        }
        nRows += psInsAppTabNormObj.sendBatch();
      }

      if (bUseBatch)
      {
        // The loaded rows are committed before EXCHANGE_MODEL_PART$ is called with the model ID
        // and tablespace, completing the batch begun by START_BATCH$.
        m_conn.commit();

        CallableStatement cstmt = null;

        szSql = "{ call MDSYS.RDF_APIS.EXCHANGE_MODEL_PART$(?, ?) }";
        cstmt = m_conn.prepareCall(szSql);
        cstmt.setInt(1, nModelID);
        cstmt.setString(2, szTablespace);
        cstmt.execute();

        cstmt.close();

        m_psOut.println("Batch loading successful.");
      }
      else
      {
        m_psOut.println("Loading (non-batch style) successful.");
      }

      m_conn.commit();

      nRows = nRows + nBNRows;

      m_psOut.println("Total triples converted: " + nTriples);
      m_psOut.println();
      m_psOut.print("Elapsed time (sec): ");
      m_psOut.print((System.currentTimeMillis() - lStartTime)/1000);
      m_psOut.println();
      m_psOut.flush();

    } catch (Exception e) {
      thrown = e;
    }
    finally
    {
      // The insert statements are closed before any rollback, so that rows still queued in them
      // are undone as well.
      try { if( psInsAppTabBNObj != null ) psInsAppTabBNObj.close(); } catch (Throwable ignored) { }
      try { if( psInsAppTabNormObj != null ) psInsAppTabNormObj.close(); } catch (Throwable ignored) { }

      // On failure, the last parsed triple parts and the triple count go to the error stream, then
      // the transaction is rolled back; a rollback error is swallowed so the original exception is
      // the one rethrown.
      if (thrown != null) {  // exception
        if (nTriples > 0)
        {
          m_psErr.println("Subject: " + szSubj);
          m_psErr.println("Property: " + szProp);
          m_psErr.println("Object: " + szObj);
          m_psErr.println("\nLoading up to rows = " + nTriples);
          m_psErr.flush();
        }
        // Rollback in case of errors
        if (m_conn != null)
          try { m_conn.rollback(); } catch (Throwable ignored) {}
      }

      //
      // Cleanup
      //

      try { if( in != null ) in.close(); } catch (Throwable ignored) { }

      // Rethrown only after the statements and reader are released; for archives, closing the
      // reader also closes the archive stream.
      if (thrown != null)
        throw thrown;
    }
  }

  /**
   * Converts specified Network Data Model links to N-Triple format and saves them in a specified file.
   *
   * @param szFilename   The name of the N-Triple file for output
   * @param szModelNames The names of the models for conversion
   * @param szRRNames    The name of the rules index for conversion
   * @param nModelID     The model-id parameter for conversion
   * @throws Exception
   */
  public void convertLinks(String szFilename, String[] szModelNames,
                           String szRRNames, int nModelID)
    throws Exception
  {
    // Same as the five-argument form with bOrdered false, so lines come out in whatever order the
    // database returns them.
    convertLinks(szFilename, szModelNames, szRRNames, nModelID, false);
  }

  /**
   * Converts specified Network Data Model links to N-Triple format and saves them in a specified file.
   *
   * @param szFilename   The name of the N-Triple file for output
   * @param szModelNames The names of the models for conversion
   * @param szRRNames    The name of the rules index for conversion
   * @param nModelID     The model-id parameter for conversion
   * @param bOrdered     If ordering the links by 'order by'
   * @throws Exception
   */
  public void convertLinks(String szFilename, String[] szModelNames,
                           String szRRNames, int nModelID, boolean bOrdered)
    throws Exception
  {
    // The file is created or truncated before any query runs, so a later failure leaves a partial
    // or empty file behind.
    Writer out = null;

    if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0) {
      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(szFilename), ms_szEncoding));
    } else {
      out = new BufferedWriter(new FileWriter(szFilename));
    }
    try {
      convertLinks(szModelNames, szRRNames, nModelID, bOrdered, out);
    } finally {
      // The overload called above has already closed out; closing a BufferedWriter a second time
      // has no effect.
      if (out != null)
        out.close();
    }
  }

  /**
   * Converts specified Network Data Model links to N-Triple format.
   *
   * @param szModelNames The names of the models for conversion
   * @param szRRNames    The name of the rules index for conversion
   * @param nModelID     The model-id parameter for conversion
   * @param bOrdered     If ordering the links by 'order by'
   * @param out          The output writer for N-Triple file
   * @throws Exception
   */
  public void convertLinks(String[] szModelNames,
                           String szRRNames, int nModelID, boolean bOrdered,
                           Writer out)
    throws Exception
  {
    OracleStatement stmt = null;

    OracleResultSet rs;

    Reader reader = null;
    int nBufferSize = 0;
    char[] carr = null;

    Exception thrown = null;
    try {
      // Same connection fallback as loadNTriple: the static connection is used only when no local
      // one was set.
      if(m_conn == null)
      {
        m_conn = ms_conn;
      }
      if(m_conn == null)
      {
        throw new Exception("DB Connection is null.");
      }

      stmt = (OracleStatement) m_conn.createStatement();

      //
      // Go through all the links
      //

      String szQuery = null;

      //
      // Build the select query
      //

      if (nModelID > 0) {
        // With a positive model ID the links are read straight from RDF_LINK$ filtered by that ID,
        // and szModelNames and szRRNames are not read.
        szQuery = "SELECT b.value_name.geturl() sub, b.value_type, "
              + "a.value_name.geturl() prop, "
              + "c.value_name.geturl() obj, c.value_type, c.long_value llit, "
              + "c.literal_type lt, c.language_type lang "
              + "FROM MDSYS.RDF_VALUE$ a, MDSYS.RDF_VALUE$ b, MDSYS.RDF_VALUE$ c, MDSYS.RDF_LINK$ d "
              + "WHERE "
              + "d.model_id=" + nModelID + " "
              + "AND (d.reif_link IS NULL OR d.reif_link='N') "
              + "AND d.p_value_id=a.value_id AND d.start_node_id=b.value_id AND d.end_node_id=c.value_id ";
      }
      else {
        // Otherwise the link source is an inline UNION ALL of the per-model views
        // MDSYS.RDFM_<NAME> and, if given, the rules index view MDSYS.RDFI_<NAME>. Names are
        // upper-cased and any double quote is doubled so it stays inside the quoted identifier;
        // model emp becomes "MDSYS"."RDFM_EMP".
        StringBuffer ssbSegment = new StringBuffer();
        String szSystemSchemaName = "MDSYS";
        ssbSegment.append(" (");
        for (int i=0; i<szModelNames.length; i++)
        {
          if (i > 0)
          {
            ssbSegment.append(" UNION ALL ");
          }
          ssbSegment.append("SELECT * FROM \""
                        + szSystemSchemaName + "\".\"RDFM_"
                        + szModelNames[i].toUpperCase().replace("\"", "\"\"") + "\" ");
        }
        if (szRRNames != null && szRRNames.length() > 0)
        {
          if (szModelNames.length > 0)
          {
            ssbSegment.append(" UNION ALL ");
          }
          ssbSegment.append("SELECT * FROM \""
                        + szSystemSchemaName + "\".\"RDFI_"
                        + szRRNames.toUpperCase().replace("\"", "\"\"") + "\" ");
        }
        ssbSegment.append(" ) d ");
        // In both query forms, links whose reif_link holds anything other than null or 'N' are
        // left out.
        szQuery = "SELECT b.value_name.geturl() sub, b.value_type, "
                  + "a.value_name.geturl() prop, "
                  + "c.value_name.geturl() obj, c.value_type, c.long_value llit, "
                  + "c.literal_type lt, c.language_type lang "
                  + "FROM MDSYS.RDF_VALUE$ a, MDSYS.RDF_VALUE$ b, MDSYS.RDF_VALUE$ c, "
              + ssbSegment.toString()
                  + "WHERE (d.reif_link IS NULL OR d.reif_link='N')"
              + "AND d.p_value_id=a.value_id AND d.start_node_id=b.value_id AND d.end_node_id=c.value_id ";
      }
      // Sorting by subject, property and object text gives a repeatable output order at the cost
      // of a database sort.
      if (bOrdered) {
        szQuery = szQuery + " order by sub, prop, obj";
      }
      rs = (OracleResultSet) stmt.executeQuery(szQuery);

      // Columns are read by position: subject URL, subject type, property URL, object URL, object
      // type, long literal CLOB, literal type and language.
      while (rs.next()) {
        String szSU = rs.getString(1);
        String szSV = rs.getString(2);
        String szPU = rs.getString(3);
        String szOU = rs.getString(4);
        String szOV = rs.getString(5);
        CLOB clob = null;
        // process CLOB only
        if (szOV.equals("CTLL") || szOV.equals("TLL") || szOV.equals("CPLL@") || szOV.equals("PLL@") ||
            szOV.equals("CPLL") || szOV.equals("PLL"))
        {
          // Only the long-literal types fetch the CLOB; its reader and a buffer sized to the
          // CLOB's buffer size are kept in reader and carr for the write branches below. For other
          // types those variables keep values from earlier rows and are not read.
          clob = rs.getCLOB(6);
          reader = clob.getCharacterStream();
          nBufferSize = clob.getBufferSize();
          carr = new char[nBufferSize];
        }
        String szLT = rs.getString(7);
        String szLang = rs.getString(8);

        StringBuffer ssbSU = new StringBuffer();
        StringBuffer ssbPU = new StringBuffer();
        StringBuffer ssbOU = new StringBuffer();

        // A subject of type UR is wrapped in angle brackets and a blank node is written as stored;
        // any other subject type leaves the subject text empty.
        if (szSV.equals("UR"))
        {
          ssbSU.append("<").append(szSU).append(">");
        }
        else if (szSV.equals("BN"))
        {
          ssbSU.append(szSU);
        }

        // Object forms: UR gives <url>, plain literals "text", typed literals "text"^^<type>,
        // language literals "text"@lang, blank nodes as stored. For example value 42 with literal
        // type T gives "42"^^<T>. Text is written exactly as fetched, with no escaping added here.
        if (szOV.equals("UR"))
        {
          ssbOU.append("<").append(szOU).append(">");
        }
        else if (szOV.equals("CPL") || szOV.equals("PL"))
        {
          ssbOU.append("\"").append(szOU).append("\"");
        }
        else if (szOV.equals("CTL") || szOV.equals("TL"))
        {
          ssbOU.append("\"").append(szOU).append("\"").append("^^<").append(szLT).append(">");
        }
        else if (szOV.equals("CPL@") || szOV.equals("PL@"))
        {
          ssbOU.append("\"").append(szOU).append("\"").append("@").append(szLang);
        }
        else if (szOV.equals("BN"))
        {
          ssbOU.append(szOU);
        }

        ssbPU.append("<").append(szPU).append(">");

        // Each short form is written as one line: subject, property and object separated by
        // spaces, then " ." and a newline.
        if (szOV.equals("UR") ||
            szOV.equals("CPL") ||
            szOV.equals("BN") ||
            szOV.equals("PL") ||
            szOV.equals("CTL") ||
            szOV.equals("TL") ||
            szOV.equals("CPL@") ||
            szOV.equals("PL@")
           )
        {
          out.write(ssbSU.toString());
          out.write(" ");
          out.write(ssbPU.toString());
          out.write(" ");
          out.write(ssbOU.toString());
          out.write(" ");
          out.write(".");
          out.write("\n");
        }
        else if (szOV.equals("CPLL") || szOV.equals("PLL"))
        {
          // plain literal stored as CLOB
          out.write(ssbSU.toString());
          out.write(" ");
          out.write(ssbPU.toString());
          out.write(" ");
          out.write("\"");
          // The long literal is streamed from the CLOB in buffer-sized chunks rather than read
          // into a single String.
          writeClob(carr, nBufferSize, reader, out);
          out.write("\"");
          out.write(" ");
          out.write(".");
          out.write("\n");
        }

        else if (szOV.equals("CTLL") || szOV.equals("TLL"))
        {
          // typed literal stored as CLOB
          out.write(ssbSU.toString());
          out.write(" ");
          out.write(ssbPU.toString());
          out.write(" ");
          out.write("\"");
          writeClob(carr, nBufferSize, reader, out);
          out.write("\"^^<");
          out.write(szLT);
          out.write(">");
          out.write(" ");
          out.write(".");
          out.write("\n");
        }
        else if (szOV.equals("CPLL@") || szOV.equals("PLL@"))
        {
          // language-tagged literal stored as CLOB
          out.write(ssbSU.toString());
          out.write(" ");
          out.write(ssbPU.toString());
          out.write(" ");
          out.write("\"");
          writeClob(carr, nBufferSize, reader, out);
          out.write("\"@");
          out.write(szLang);
          out.write(" .");
          out.write("\n");
        }
        else
        {
          // unknown value type: object part stays empty
          out.write(ssbSU.toString());
          out.write(" ");
          out.write(ssbPU.toString());
          out.write(" ");
          out.write(ssbOU.toString());
          out.write(" ");
          out.write(".");
          out.write("\n");
        }
      }

      rs.close();
    } catch (Exception e) {
      thrown = e;
    }
    finally
    {
      // Closing the statement also closes its result set when an error cut the loop short.
      try { if (stmt != null) stmt.close(); } catch (Throwable ignored) { }
      // This overload always closes the writer passed in, whether or not an error occurred. An
      // error in closing it, such as a failed final flush, is reported when nothing failed before.
      try { if (out != null) out.close(); } catch (Exception closeEx) { if (thrown == null) thrown = closeEx; }

      if( thrown != null )
        throw thrown;
    }
  }
  /**
   * Batch load through the static connection with blank-node model ID 0, so blank nodes get no
   * special handling.
   */
  public static void nTriple2NDMBatch(String szFilename, String szTabName,
                                      String szTabSpace, String szModelName)
    throws Exception
  {
    new NTripleConverter().loadNTriple(szFilename, szTabName, szTabSpace, szModelName, 0, true);
  }

  public static void nTriple2NDMBatch(String szFilename, String szTabName,
                                      String szTabSpace, String szModelName,
                                      int iBNModelID)
    throws Exception
  {
    new NTripleConverter().loadNTriple(szFilename, szTabName, szTabSpace,
                                       szModelName, iBNModelID, true);
  }

  /**
   * Non-batch load; the "_NA" tablespace is never read, because loadNTriple uses the tablespace
   * only in batch mode.
   */
  public static void nTriple2NDM(String szFilename, String szTabName,
                                 String szModelName, int iBNModelID)
    throws Exception
  {
    new NTripleConverter().loadNTriple(szFilename, szTabName, "_NA",
                                       szModelName, iBNModelID, false);
  }

  public static void nTriple2NDM(String szFilename, String szTabName,
                                 String szModelName)
    throws Exception
  {
    new NTripleConverter().loadNTriple(szFilename, szTabName, "_NA",
                                       szModelName, 0, false);
  }

  /**
   * With a positive nModelID the model name is ignored; with zero or less this single model's view
   * is the only link source.
   */
  public static void NDM2NTriple(String szFilename,
                                 String szModelName, int nModelID)
    throws Exception
  {
    String[] szArray = new String[1];
    szArray[0] = szModelName;
    new NTripleConverter().convertLinks(szFilename, szArray, null, nModelID);
  }

  /**
   * Passes model ID 0, so the union-of-views query over the named models and rules index is used.
   */
  public static void NDM2NTriple(String szFilename,
                                 String[] szModelNames, String szRRName)
    throws Exception
  {
    new NTripleConverter().convertLinks(szFilename, szModelNames, szRRName, 0);
  }

  //
  // Inner routines for use from within the DB
  //

  public static void nTriple2NDMBatchInner(String szFilename, String szTabName,
                                           String szTabSpace, String szModelName)
    throws Exception
  {
    // Unlike the helpers above, this sets a local connection obtained from DriverManager with the
    // fixed jdbc:oracle:kprb: URL, so the static connection is not consulted.
    NTripleConverter oNTriConv = new NTripleConverter();
    oNTriConv.setLocalConnection((OracleConnection) DriverManager.getConnection("jdbc:oracle:kprb:"));
    oNTriConv.loadNTriple(szFilename, szTabName, szTabSpace,
                          szModelName, 0, true);
  }

  public static void nTriple2NDMBatchInner(String szFilename, String szTabName,
                                           String szTabSpace, String szModelName,
                                           int iBNModelID)
    throws Exception
  {
    NTripleConverter oNTriConv = new NTripleConverter();
    oNTriConv.setLocalConnection((OracleConnection) DriverManager.getConnection("jdbc:oracle:kprb:"));
    oNTriConv.loadNTriple(szFilename, szTabName, szTabSpace,
                          szModelName, iBNModelID, true);
  }

  public static void nTriple2NDMInner(String szFilename, String szTabName,
                                      String szModelName, int iBNModelID)
    throws Exception
  {
    NTripleConverter oNTriConv = new NTripleConverter();
    oNTriConv.setLocalConnection((OracleConnection) DriverManager.getConnection("jdbc:oracle:kprb:"));
    oNTriConv.loadNTriple(szFilename, szTabName, "_NA",
                          szModelName, iBNModelID, false);
  }

  public static void nTriple2NDMInner(String szFilename, String szTabName,
                                      String szModelName)
    throws Exception
  {
    NTripleConverter oNTriConv = new NTripleConverter();
    oNTriConv.setLocalConnection((OracleConnection) DriverManager.getConnection("jdbc:oracle:kprb:"));
    oNTriConv.loadNTriple(szFilename, szTabName, "_NA", szModelName, 0, false);
  }

}
