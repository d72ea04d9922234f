/*
 * Runs the shared tests against SybaseConnection and expects H2's login-failure text, because the
 * stub driver forwards connections to H2.
 */
package OPUS.DB;

/**
 *
 * The jobs of SybaseConnection, through the jConnect stand-in and H2.
 **/
public class SybaseConnectionTest extends ConnectionJobs{

  ConnectionFactory factory(){
    return SybaseConnection.getInstance();
  }

  String loginFailure(){
    return "Wrong user name or password";
  }
}
