/*
 * Command-line batch loader that reads connection settings and load options from system properties
 * when the class loads, and opens one Oracle JDBC connection there. main turns the numeric option
 * strings into ints, pushes the options into NTripleConverter's static setters, and reports the
 * chosen mode. With at least four arguments it then creates a converter, sets the optional column
 * names and calls loadNTriple. All static settings are applied before loadNTriple runs. A failed
 * connection leaves m_conn null; that null is still passed on.
 */
package oracle.spatial.rdf.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

/*
  Use -Dcharset=<charset> to set the encoding used by NTripleConverter
  Use -Dappend=TRUE to enable append mode; default is insert mode 
  Use -Dexchange=TRUE to exchange existing data out in append mode
  Use -DjustTriple=TRUE to just load triples into one column, without populating the ID column
  Use -DtripleColumn=<name> to specify the name of the triple column
  Use -DidColumn=<name> to specify the name of the id column
*/

public class TestNTriple2NDMBatch {
  protected static OracleConnection m_conn;

  static private String ms_szUser = "scott";
  static private String ms_szPass = "tiger";
  static private String ms_szHost = "127.0.0.1";
  static private String ms_szSid = "orcl";
  static private String ms_szPort = "1521";
  /**
   * Null unless db.tmp_tab is set; main only calls setBatchLoadTmpTabName when it is non-null.
   */
  static private String ms_szTab = null;
  static private boolean ms_bAppend = false;
  static private boolean ms_bExch = false;
  static private boolean ms_bJustTriple = false;  
  /**
   * These numeric options are kept as strings and parsed in main; a value that does not parse
   * leaves the int default from main.
   */
  static private String ms_szSkip = "0";
  static private String ms_szMax = "0";
  static private String ms_szStartId = "1";
  static private String ms_szSkipPrepare = "0";
  static private String ms_szIdColumnName = null;
  static private String ms_szTplColumnName = null;
  
  static {        
	OracleConnection conn = null;
    String szHost;
    String szSid;
    String szPort;
    String szUser;
    String szPass;
    
    // The if body is empty; the assignment in the condition is the only effect.
    if((ms_szTab = System.getProperty("db.tmp_tab")) != null)
    {
    }
    
    // Only the text "true", in any letter case, turns the flag on; any other value or no property
    // leaves it false.
    if("true".equalsIgnoreCase(System.getProperty("append")))
    {
      ms_bAppend = true;          
    }    

    if("true".equalsIgnoreCase(System.getProperty("justTriple")))
    {
      ms_bJustTriple = true;          
    }    

    if("true".equalsIgnoreCase(System.getProperty("exchange")))
    {
      ms_bExch = true;          
    }    
    
    if((ms_szIdColumnName = System.getProperty("idColumn")) != null)
    {
    }
    if((ms_szTplColumnName = System.getProperty("tripleColumn")) != null)
    {
    }
        
    if((szUser = System.getProperty("db.user")) != null)
    {
      TestNTriple2NDMBatch.ms_szUser = szUser;
    }
    
    if((szPass = System.getProperty("db.password")) != null)
    {
      TestNTriple2NDMBatch.ms_szPass = szPass;
    }

    if ((szHost = System.getProperty("db.host")) != null)
    {
      TestNTriple2NDMBatch.ms_szHost = szHost;
    }

    if ((szSid = System.getProperty("db.sid")) != null)
    {
      TestNTriple2NDMBatch.ms_szSid = szSid;
    }

    if ((szPort = System.getProperty("db.port")) != null)
    {
      TestNTriple2NDMBatch.ms_szPort = szPort;
    }

    // szPort is reused as a scratch variable for the non-port options startID, skip,
    // skipPreparePhase and max.
    if ((szPort = System.getProperty("startID")) != null)
    {
      TestNTriple2NDMBatch.ms_szStartId = szPort;
    }
    if ((szPort = System.getProperty("skip")) != null)
    {
      TestNTriple2NDMBatch.ms_szSkip = szPort;
    }
    if ((szPort = System.getProperty("skipPreparePhase")) != null)
    {
      TestNTriple2NDMBatch.ms_szSkipPrepare = szPort;
    }
    if ((szPort = System.getProperty("max")) != null)
    {
      TestNTriple2NDMBatch.ms_szMax = szPort;
    }
    
    String connectString = null;

  	try 
  	{
        // Register the JDBC driver.
 		DriverManager.registerDriver(new OracleDriver());

    	connectString = "jdbc:oracle:thin:@"+TestNTriple2NDMBatch.ms_szHost+":"+TestNTriple2NDMBatch.ms_szPort+":"+ms_szSid;
    	
        System.out.println("Note: You can use JVM properties -Ddb.user=<user> -Ddb.password=<password> -Ddb.host=<host> "+
                           "-Ddb.sid=<sid> -Ddb.port=<port> to configure database connection.");
        System.out.println("JVM property -Dappend=true can be used to specify APPEND mode. By default, this option is false.");
        System.out.println("JVM property -Dexchange=true  can be used to allow table partition exchange which is faster and less space consuming.");
        System.out.println("This option is less robust though. By default, it is false");
        System.out.println("");
        System.out.println("Connecting to " +connectString+" as user "+TestNTriple2NDMBatch.ms_szUser); System.out.flush();
        conn = (OracleConnection)DriverManager.getConnection(connectString, TestNTriple2NDMBatch.ms_szUser, TestNTriple2NDMBatch.ms_szPass);
	} 
  	catch (SQLException sqlExcp) 
  	{
    	// The error is printed only, so the class still loads with m_conn null.
    	sqlExcp.printStackTrace();
	}

  	m_conn = conn;       
  } /* static */

  public static void main(String[] argv) throws SQLException, 
    FileNotFoundException, 
    IOException
  {

    TestNTriple2NDMBatch test = new TestNTriple2NDMBatch();
    try
    {
      NTripleConverter.setConnection(m_conn);        

      if(null != System.getProperty("charset"))
      {
        NTripleConverter.setEncoding(System.getProperty("charset"));
      }
      int iSkip = 0;
      int iMax = 0;
      int iStartID = 1;
      int iSkipPreparePhase = 0;
      // Parse failures are swallowed, so -Dskip=abc leaves iSkip at 0 and setSkip is never called.
      try
      {
        iSkip = Integer.parseInt(ms_szSkip);
      }
      catch (Throwable ex)
      {
      }
      try
      {
        iMax = Integer.parseInt(ms_szMax);
      }
      catch (Throwable ex)
      {
      }
      try
      {
        iStartID = Integer.parseInt(ms_szStartId);
      }
      catch (Throwable ex)
      {
      }
      
      try
      {
        iSkipPreparePhase = Integer.parseInt(ms_szSkipPrepare);
      }
      catch (Throwable ex)
      {
      }      
      // skipPreparePhase accepts a number or a word: "5" gives 5, "TRUE" fails to parse, stays 0
      // and then becomes 1, and "0" stays 0.
      if (iSkipPreparePhase == 0)
      {
    	  iSkipPreparePhase = "true".equalsIgnoreCase(ms_szSkipPrepare) ? 1 : 0;
      }
     	  
      // The exchange flag is passed as 1 or 0 whether or not append mode is on.
      NTripleConverter.setMergeParameters(ms_bAppend, ms_bExch ? 1 : 0);
      
      // Each setter runs only when its value goes past the default (startID above 1, the others
      // above 0), so zero or negative values never reach the converter.
      if (iStartID > 1)
      {
    	  NTripleConverter.setStartID(iStartID);
    	  System.out.println("setStartID " + iStartID);
      }
      
      if (iSkip > 0)
      {
    	  NTripleConverter.setSkip(iSkip);
    	  System.out.println("setSkip " + iSkip);
      }
      
      if (iMax > 0)
      {
    	  NTripleConverter.setMax(iMax);
    	  System.out.println("setMax " + iMax);
      }
      
      if (iSkipPreparePhase > 0)
      {
    	  NTripleConverter.setSkipPrepare(iSkipPreparePhase);
    	  System.out.println("setSkipPrepare " + iSkipPreparePhase);
      }      
        
      System.out.println(ms_bAppend ? "Append mode" : "Insert mode");
      
      if (ms_bAppend)
      {
        // The exchange choice is reported only in append mode, although it was passed to the
        // converter regardless.
        System.out.println(ms_bExch ? "Exchange existing data out" : "Copy existing data out");
      }
      
      // Unlike the other options, setJustTriple is always called, so false is set explicitly when
      // the property is absent.
      NTripleConverter.setJustTriple(ms_bJustTriple);
        System.out.println(ms_bJustTriple ? "Just load triples into one column" : "Load triples into one column and populate another ID column");
      
      if(ms_szTab != null)
      {
        NTripleConverter.setBatchLoadTmpTabName(ms_szTab);
        System.out.println("Using temporary table '" + ms_szTab + "' for batch loading");
      }
      
      // Arguments after the fourth are ignored.
      if (argv.length >= 4)
      {        
        String szFilename    = argv[0];
        String szTableName   = argv[1];
        String szTablespaceName = argv[2];
        String szModel = argv[3];

        
        NTripleConverter converter = new NTripleConverter();  

        // Blank or whitespace-only names are skipped; the name is printed as given but passed on
        // trimmed.
        if (ms_szIdColumnName != null && ms_szIdColumnName.trim().length() > 0)
        {
          System.out.println("ID column name " + ms_szIdColumnName);
          converter.setIdColumnName(ms_szIdColumnName.trim());
        }
        if (ms_szTplColumnName != null && ms_szTplColumnName.trim().length() > 0)
        {
          System.out.println("Triple column name " + ms_szTplColumnName);
          converter.setTripleColumnName(ms_szTplColumnName.trim());
        }
        // The converter instance carries the column names, while the static settings above apply
        // through NTripleConverter's static setters.
        converter.loadNTriple(szFilename, szTableName, szTablespaceName, szModel, -1, true);

      }
      else
      {
        // Printed when fewer than four arguments are given; nothing is loaded.
        System.err.println("\nUsage \n   java " +
                "-Ddb.user=<user>  "+
                "-Ddb.password=<password> "+
                "-Ddb.host=<host> "+
                "-Ddb.sid=<sid> "+
                "-Ddb.port=<port>  "+
                test.getClass().getName() +
                " <NTripleFilename> <tablename> <tablespaceName> " +                  
                " <modelName> \n");
      }
    }
    catch (Exception ex)
    {
      // Any failure during setup or loading is printed and not rethrown, so main returns normally.
      ex.printStackTrace();
    }
  } /* main */
  
} /* TestNTriple2NDMBatch */
