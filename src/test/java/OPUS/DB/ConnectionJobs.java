package OPUS.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *
 * The jobs of a ConnectionFactory, run against H2's TCP server on port 9992
 * (the Sybase stand-in) and the SQL Server stand-in on port 1433, over a
 * database "ops" with the tables ACCOUNTS and ORDERS.
 **/
public abstract class ConnectionJobs{

  // OS user of the password-file jobs, and the database's user
  private final static String testUser = "opstest";
  private final static File pwdFile = new File("/usr/local/sybase/stbin/" + testUser + ".dat");
  /**
   * This is only read and set inside the synchronized startServers, and it becomes true only once
   * port 1433 answers, so a later test class finds the servers already running.
   */
  private static boolean started = false;

  abstract ConnectionFactory factory();

  // text of the exception for a wrong password
  abstract String loginFailure();

  @BeforeClass
  public static synchronized void startServers() throws Exception{
    if( started ){
      return;
    }
    File dir = Files.createTempDirectory("opus-db").toFile();
    // The first connection to a new H2 database creates it with this user and password as its
    // administrator, so H2's TCP server later checks logins against these credentials.
    try( Connection con = DriverManager.getConnection("jdbc:h2:" + dir + "/ops", testUser, "secret") ){
      con.createStatement().execute("CREATE TABLE ACCOUNTS(ID INT); CREATE TABLE ORDERS(ID INT)");
    }
    Server.createTcpServer("-tcpPort", "9992", "-baseDir", dir.getPath()).start();
    Thread standIn = new Thread( () -> {
      try{
        mssql.SQLServerStandIn.main( new String[]{ "jdbc:h2:tcp://localhost:9992/" } );
      }catch(IOException e){
        e.printStackTrace();
      }
    } );
    standIn.setDaemon(true);
    standIn.start();
    // Each refused connection sleeps 100 ms, and after 51 attempts (i = 0 to 50, about five
    // seconds) the last IOException is rethrown and the setup fails.
    for( int i = 0; !started; i++ ){
      try( Socket s = new Socket("localhost", 1433) ){
        started = true;
      }catch(IOException e){
        if( i == 50 ) throw e;
        Thread.sleep(100);
      }
    }
  }

  @After
  public void removePasswordFile(){
    // Deleting the file after each test means a test that does not write it cannot find a password
    // file left behind by an earlier test.
    pwdFile.delete();
  }

  @Test
  public void connectsWithUserAndPassword() throws Exception{
    try( Connection con = factory().createConnection("localhost", "ops", testUser, "secret") ){
      assertTrue( tables(con).containsAll(List.of("ACCOUNTS", "ORDERS")) );
    }
    SQLException e = assertThrows( SQLException.class,
      () -> factory().createConnection("localhost", "ops", testUser, "wrong") );
    // The actual message is passed as the assertion text, so a failure shows what the driver
    // reported.
    assertTrue( e.getMessage(), e.getMessage().contains(loginFailure()) );
  }

  @Test
  public void connectsWithFirstPasswordFileLineOfServer() throws Exception{
    writePasswordFile();
    String osUser = System.getProperty("user.name");
    // The factory looks up the password for the current user.name, which is set to opstest here
    // and restored in the finally block, even if an assertion fails.
    System.setProperty("user.name", testUser);
    // The file holds a blank line, an otherhost line, then "localhost secret" before "localhost
    // wrong", so this login succeeds only if the first matching localhost line is used.
    try( Connection con = factory().createConnection("localhost", "ops") ){
      assertTrue( tables(con).contains("ORDERS") );
      // No line of the file names nohost, so the lookup fails with the message checked below.
      IOException e = assertThrows( IOException.class, () -> factory().createConnection("nohost", "ops") );
      assertEquals( "password not found for user opstest for server nohost", e.getMessage() );
    }finally{
      System.setProperty("user.name", osUser);
    }
  }

  @Test
  public void checkListsTablesOrStopsOnMissingArgument() throws Exception{
    String out = check("server=localhost\ndatabase=ops\nuser=" + testUser + "\npassword=secret\n", 0);
    assertTrue( out, out.contains("I INFO ACCOUNTS") && out.contains("I INFO ORDERS") );
    writePasswordFile();
    // With no user or password properties, the child JVM, whose user.name is opstest, must use the
    // password file written just above.
    assertTrue( check("server=localhost\ndatabase=ops\n", 0).contains("I INFO ORDERS") );
    assertTrue( check("database=ops\n", 1).contains("E MISSING Missing property: server") );
    // When no property file is given, main receives no argument and must exit with code 1 after
    // printing a usage text.
    assertTrue( check(null, 1).contains("USAGE") );
  }

  private static List<String> tables(Connection con) throws Exception{
    List<String> names = new ArrayList<>();
    // Passing null for every pattern lists all tables, H2's system tables included, so the tests
    // check only that the expected names are present.
    ResultSet rs = con.getMetaData().getTables(null, null, null, null);
    while( rs.next() ){
      names.add( rs.getString("TABLE_NAME") );
    }
    return names;
  }

  private static void writePasswordFile() throws IOException{
    pwdFile.getParentFile().mkdirs();
    Files.writeString( pwdFile.toPath(), "\notherhost other\nlocalhost secret\nlocalhost wrong\n" );
  }

  /**
   * Runs the command-line check of this factory as the README does, as OS
   * user opstest, with the given property file (none for null); returns
   * what it printed after checking its exit code.
   **/
  private String check(String properties, int exitCode) throws Exception{
    // The classpath is relative to the working directory, so the child JVM finds the compiled
    // classes and their jars only when the test runs from the project root after a build.
    List<String> command = new ArrayList<>( List.of(System.getProperty("java.home") + "/bin/java",
      "-Duser.name=" + testUser, "-cp", "target/classes:target/dependency/*", factory().getClass().getName()) );
    if( properties != null ){
      File file = File.createTempFile("check", ".properties");
      file.deleteOnExit();
      Files.writeString( file.toPath(), properties );
      command.add( file.getPath() );
    }
    // Standard error is merged into standard output, so the E messages that JMsg writes to
    // standard error appear in the captured text.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot block on a full pipe while the test
    // waits for it to exit.
    String out = new String( p.getInputStream().readAllBytes() );
    assertEquals( out, exitCode, p.waitFor() );
    return out;
  }
}
