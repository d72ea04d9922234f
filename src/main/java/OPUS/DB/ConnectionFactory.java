package OPUS.DB;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 *
 * This interface represents a generic API (JDBC broker) to create
 * a database connection.
 **/
public interface ConnectionFactory{

  /**
   *
   * Creates a Connection object to a database server.
   * @return A Connection object
   * @param server the server name
   * @param database the database name on that server
   * @param user User name
   * @param password Password for this user
   **/
  public Connection createConnection(String server, String database, String user, String password) 
    throws SQLException;

  /**
   *
   * Connection to a database server. Login and password are
   * obtained using the user name and the server name.
   * User name is obtained running the command in the VM:
   * <pre>
   * System.getProperty( "user.name" );
   * </pre>
   * @param server server name
   * @param database the database name on that server
   * @return A Connection object
   **/
  public Connection createConnection(String server, String database) throws SQLException, IOException;
}
