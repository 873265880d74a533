/*
 * Command-line tool that opens one Oracle JDBC connection when the class loads and then passes it
 * to NTripleConverter.NDM2NTriple with an output file and a model selection taken from the
 * arguments. Connection settings come from the db.* system properties, falling back to the
 * defaults in the fields. The static block must run before main so that m_conn exists, but a
 * failed connection only prints a stack trace. In that case m_conn stays null and main still hands
 * null to NTripleConverter. main picks one of three NDM2NTriple calls: two arguments, three or
 * more with "-models", or exactly three without it.
 */
package oracle.spatial.rdf.client;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

/*
  Use -Dcharset=<charset> to set the encoding used by NTripleConverter.
*/

public class TestNDM2NTriple {
    /**
     * Written once at class load; it stays null if the driver or the connection fails.
     */
    protected static OracleConnection m_conn;

    /**
     * Defaults used only when the matching db.* property is absent; a property set to an empty
     * string still replaces them.
     */
    static private String ms_szUser = "scott";
    static private String ms_szPass = "tiger";
    static private String ms_szHost = "127.0.0.1";
    static private String ms_szSid = "orcl";
    static private String ms_szPort = "1521";
       
    static {        
    	OracleConnection conn = null;
        String szHost;
        String szSid;
        String szPort;
        String szUser;
        String szPass;
        
        // The assignment inside the condition both reads the property and tests it, so each
        // default is kept only when getProperty returns null.
        if((szUser = System.getProperty("db.user")) != null)
        {
          TestNDM2NTriple.ms_szUser = szUser;
        }
        
        if((szPass = System.getProperty("db.password")) != null)
        {
          TestNDM2NTriple.ms_szPass = szPass;
        }

        if ((szHost = System.getProperty("db.host")) != null)
        {
          TestNDM2NTriple.ms_szHost = szHost;
        }

        if ((szSid = System.getProperty("db.sid")) != null)
        {
          TestNDM2NTriple.ms_szSid = szSid;
        }

        if ((szPort = System.getProperty("db.port")) != null)
        {
          TestNDM2NTriple.ms_szPort = szPort;
        }
        String connectString = null;

	  	try 
	  	{
            // Register the JDBC driver.
	 		DriverManager.registerDriver(new OracleDriver());

	    	connectString = "jdbc:oracle:thin:@"+TestNDM2NTriple.ms_szHost+":"+TestNDM2NTriple.ms_szPort+":"+ms_szSid;
	    	
            System.out.println("Note: You can use JVM properties -Ddb.user=<user> -Ddb.password=<password> -Ddb.host=<host> "+
                               "-Ddb.sid=<sid> -Ddb.port=<port> to configure database connection.");
            System.out.println("");
            System.out.println("Connecting to " +connectString+" as user "+TestNDM2NTriple.ms_szUser); System.out.flush();
	        conn = (OracleConnection)DriverManager.getConnection(connectString, TestNDM2NTriple.ms_szUser, TestNDM2NTriple.ms_szPass);
		} 
	  	catch (SQLException sqlExcp) 
	  	{
	    	// Errors are only printed so that class loading still finishes; later calls then
	    	// receive a null connection.
	    	sqlExcp.printStackTrace();
		}

  		m_conn = conn;       
    } /* static */
    
    public static void main(String[] argv) throws SQLException, IOException
    {
    	TestNDM2NTriple test = new TestNDM2NTriple();
        try
        {
          // The connection and the optional charset are set on NTripleConverter statically before
          // any NDM2NTriple call uses them.
          NTripleConverter.setConnection(m_conn);
          if (null != System.getProperty("charset")) {
            NTripleConverter.setEncoding(System.getProperty("charset"));
          }

          // Two arguments mean file name and model id; an empty model name is passed alongside the
          // id.
          if (argv.length == 2)
          {
            String szFilename = argv[0];
            // A non-numeric id throws NumberFormatException, which the outer catch prints.
            int modelID = Integer.parseInt(argv[1]);
            NTripleConverter.NDM2NTriple(szFilename, new String(), modelID);
          }
          else if (argv.length >= 3)
          {
        	String szFilename = argv[0];
        	if ("-models".equalsIgnoreCase(argv[1]))
        	{
        	  String szPossibleIndexFlag = "";
        	  try
        	  {
        	    // Because this branch needs at least three arguments, this index is always at
        	    // least 1.
        	    szPossibleIndexFlag = argv[argv.length - 2];
          	  }
          	  catch (Throwable ex)
          	  {
          		//do nothing
          	  }

        	  // Models are the arguments after the file name and "-models". For "out.nt -models m1
        	  // m2 -index idx" (six arguments), argv[4] is "-index", the count drops from 4 to 2,
        	  // and the models are m1 and m2 with index idx.
        	  int iModelCount = argv.length - 2;
        	  String szRulesIndexName = null;
        	  if ("-index".equalsIgnoreCase(szPossibleIndexFlag))
        	  {
        	    // For "out.nt -models -index idx" the count becomes 0, so an empty model array is
        	    // passed.
        	    iModelCount = iModelCount - 2;
        		szRulesIndexName = argv[argv.length - 1];
        		System.out.print ("\nrulesindex " + szRulesIndexName);
        	  }
        	  String[] szModels = new String[iModelCount];
        	  for (int i = 0; i < iModelCount; i++)
        	  {
        		  szModels[i] = argv[i + 2];
        		  System.out.print ("\nmodel " + szModels[i]);
        	  }
       		  // szRulesIndexName is null when no "-index" flag was given.
       		  NTripleConverter.NDM2NTriple(szFilename, szModels, szRulesIndexName);
        	}
        	else
        	{
        		// three argument, assuming it is <NTripleFileName> <ModelName> <ModelID>
        		NTripleConverter.NDM2NTriple(szFilename, argv[1], Integer.parseInt(argv[2]));
        	}
          }
          else
          {
            // Reached with zero or one argument; both accepted command forms are printed.
            System.err.println("\nUsage \n   java " +
                         "-Ddb.user=<user>  "+
            			 "-Ddb.password=<password> "+
                         "-Ddb.host=<host> "+
                         "-Ddb.sid=<sid> "+
                         "-Ddb.port=<port>  "+
            			test.getClass().getName() +
                         " <NTripleFilename> ([<modelName> <modelID>] | [<modelID] ) "+
                         " " + "\n");
            System.err.print("\n   java " +
                    "-Ddb.user=<user>  "+
           			"-Ddb.password=<password> "+
                    "-Ddb.host=<host> "+
                    "-Ddb.sid=<sid> "+
                    "-Ddb.port=<port>  "+
           			test.getClass().getName() +
                    " <NTripleFilename> -models <modelName1> ... <modelNameN> [-index <rulesindexName>]"+                          
			        " " + "\n");            
          }
        }
        catch (Exception ex)
        {
          // Any failure, including a bad number or an error from the converter, is printed rather
          // than propagated, so main exits normally.
          ex.printStackTrace();
        }
    }    
}
