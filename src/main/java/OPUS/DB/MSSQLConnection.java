package OPUS.DB;

import OPUS.JOPUS.JMsg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 * A class that creates MS SQL connections. This class is a singleton, so use
 * the getInstance method to get a reference to it.
 **/
public class MSSQLConnection implements ConnectionFactory{

  // port on which the server is listening
  private final static String MSSQL_serverPort = "1433";

  // directory in which password files are stored, one file per user
  // named <user>.dat
  private final static String pwdFilePath = "/usr/local/sybase/stbin/";

  // reference to this singleton
  private static MSSQLConnection theObj = null;

  /** 
   * Explicit private constructor as required by the singleton pattern.
   **/
  private MSSQLConnection(){}

  /** 
   * Returns a reference to the singleton instance of this class.
   **/
  public static synchronized MSSQLConnection getInstance(){
    // Created on first call only; the method is synchronized so concurrent first callers still
    // share one instance.
    if( theObj == null ){
      theObj = new MSSQLConnection();
    }
    return theObj;
  }

  /**************************************************************************/
  /* The methods of the ConnectionFactory interface                         */
  /**************************************************************************/

  /**
   * see ConnectionFactory for a description of this method.
   **/
  public Connection createConnection(String server, String database,
                                     String user, String password) 
    throws SQLException{
    try {
            // Loading the driver class registers it with DriverManager, which must happen before
            // getConnection can resolve the URL.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            return DriverManager.getConnection(
                 "jdbc:sqlserver://" + server + ":" + MSSQL_serverPort + ";databaseName=" + database,
                 user, password);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing driver class, reaches the caller as an
            // unchecked RuntimeException that keeps only the original message text.
            throw new RuntimeException(e.toString());
        }
  }
  
  public Connection createConnection(String server, String database) 
    throws SQLException, IOException{
  
    // open the password file
    String user = System.getProperty( "user.name" );
    // For example, OS user "ops" reads "/usr/local/sybase/stbin/ops.dat".
    String filename = pwdFilePath + user + ".dat";
    // A missing file surfaces as FileNotFoundException, which is an IOException.
    BufferedReader in = new BufferedReader( new FileReader(filename) );
    String password = null;
    String line;
    try{
      while( (line = in.readLine()) != null ){
        // Each line is whitespace separated as "<server> <password>"; blank lines have no tokens and
        // are skipped.
        StringTokenizer st = new StringTokenizer(line);
        if( st.hasMoreTokens() && server.equals(st.nextToken()) ){
          // password is 2nd token on this line
          password = st.nextToken();
          // The first line whose server token matches exactly, case included, wins; later lines are
          // not read.
          break;
        }
      }
    }finally{
      in.close();
    }
    // No matching line, including an empty file, ends in an IOException naming user and server.
    if( password == null ){
      throw new IOException( "password not found for user " +
                             user + " for server " + server );
    }
    return createConnection(server,database,user,password);
  }
/**************************************************************************/
/* End of ConnectionFactory interface methods                             */
/**************************************************************************/

  public static void main(String[] argv){
    JMsg msg = JMsg.getInstance();
    if( argv.length == 0 ){
      msg.printMessage( JMsg.Severity.E, JMsg.Type.MISSING,
                        "Missing argument. USAGE: java MSSQLConnection propertyfile" );
      System.exit(1);
    }

    try{
    
      // load properties from property file (1st argument)
      Properties property = new Properties();
      property.load( new FileInputStream(argv[0]) );

      String user, password, server, database;
      user = password = server = database = null;
      ConnectionFactory factory = MSSQLConnection.getInstance();
      Connection con;
      // A "user" property selects explicit credentials; without it the password file of the
      // current OS user is used and any "password" property is ignored.
      if( (user=property.getProperty("user")) != null ){
        if( (password=property.getProperty("password")) == null ){
          msg.printMessage( JMsg.Severity.E, JMsg.Type.MISSING, "Missing property: password" );
          System.exit(1);
        }

        if( (server=property.getProperty("server")) == null ){
          msg.printMessage( JMsg.Severity.E, JMsg.Type.MISSING, "Missing property: server" );
          System.exit(1);
        }

        if( (database=property.getProperty("database")) == null ){
          msg.printMessage( JMsg.Severity.E, JMsg.Type.MISSING, "Missing property: database" );
          System.exit(1);
        }

        // create the connection
        con = factory.createConnection(server,database,user,password);

      }else{

        if( (server=property.getProperty("server")) == null ){
          msg.printMessage( JMsg.Severity.E, JMsg.Type.MISSING, "Missing property: server" );
          System.exit(1);
        }

        if( (database=property.getProperty("database")) == null ){
          msg.printMessage( JMsg.Severity.E, JMsg.Type.MISSING, "Missing property: database" );
          System.exit(1);
        }

        // create the connection
        con = factory.createConnection(server,database);
      }

      // test connection by printing the table names of the db
      ResultSet rs = con.getMetaData().getTables(null,null,null,null);
      // Listing every visible table proves the connection works end to end.
      while (rs.next()){
        msg.printMessage( JMsg.Severity.I, JMsg.Type.INFO, rs.getString("TABLE_NAME") );
      } 

    }catch(Exception e){
      // Failures are only printed; main then returns normally instead of exiting with status 1.
      e.printStackTrace();
    }
  }

}
