package OPUS.DB;

/**
 *
 * The jobs of MSSQLConnection, through the real driver and the SQL Server
 * stand-in.
 **/
public class MSSQLConnectionTest extends ConnectionJobs{

  ConnectionFactory factory(){
    return MSSQLConnection.getInstance();
  }

  String loginFailure(){
    return "Login failed for user 'opstest'";
  }
}
