package OPUS.DB;

import OPUS.JOPUS.JMsg;

import com.sybase.jdbcx.SybDriver;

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
 * A class that creates Sybase connections. This class is a singleton, so use
 * the getInstance method to get a reference to it.
 **/
public class SybaseConnection implements ConnectionFactory{

  // port on which the server is listening
  private final static String serverPort = "9992";

  // directory in which password files are stored, one file per user
  // named <user>.dat
  private final static String pwdFilePath = "/usr/local/sybase/stbin/";

  // reference to this singleton
  private static SybaseConnection theObj = null;

  /** 
   * Explicit private constructor as required by the singleton pattern.
   **/
  private SybaseConnection(){}

  /** 
   * Returns a reference to the singleton instance of this class.
   **/
  public static synchronized SybaseConnection getInstance(){
    // Created on first call only; the method is synchronized so concurrent first callers still
    // share one instance.
    if( theObj == null ){
      theObj = new SybaseConnection();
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
            // The driver is instantiated and configured here, before registration, so the setting
            // applies to the connection opened below.
            SybDriver sybDriver =(SybDriver)Class.forName("com.sybase.jdbc3.jdbc.SybDriver").newInstance();
            sybDriver.setVersion(0);

            // Every call registers its driver instance with DriverManager only while it connects.
            DriverManager.registerDriver(sybDriver);
        // The port is fixed at 9992; for example, server "db1" and database "ops" give
        // "jdbc:sybase:Tds:db1:9992/ops".
        try {
            return DriverManager.getConnection(
            "jdbc:sybase:Tds:" + server + ":" + serverPort + "/" + database,
		    user, password);
        } finally {
            DriverManager.deregisterDriver(sybDriver);
        }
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
                        "Missing argument. USAGE: java SybaseConnection propertyfile" );
      System.exit(1);
    }

    try{
    
      // load properties from property file (1st argument)
      Properties property = new Properties();
      property.load( new FileInputStream(argv[0]) );

      String user, password, server, database;
      user = password = server = database = null;
      ConnectionFactory factory = SybaseConnection.getInstance();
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
