/*
 * Prints one-line messages made of a severity, a type and a text through one lazily created shared
 * instance; messages of severity E go to standard error and all others to standard output.
 */
package OPUS.JOPUS;

/**
 *
 * A class that prints messages, one line each. This class is a singleton,
 * so use the getInstance method to get a reference to it.
 **/
public class JMsg{

  /**
   * Severity of a message: I (information) or E (error).
   **/
  public enum Severity { I, E }

  /**
   * Type of a message.
   **/
  public enum Type { INFO, MISSING }

  // reference to this singleton
  private static JMsg theObj = null;

  /** 
   * Explicit private constructor as required by the singleton pattern.
   **/
  private JMsg(){}

  /** 
   * Returns a reference to the singleton instance of this class.
   **/
  public static synchronized JMsg getInstance(){
    // The method is synchronized, so two threads that call it first at the same time still get the
    // same single instance.
    if( theObj == null ){
      theObj = new JMsg();
    }
    return theObj;
  }

  /**
   * Prints one line with the severity, the type and the text; errors go
   * to standard error, other messages to standard output.
   **/
  public void printMessage(Severity severity, Type type, String text){
    // Enum values print as their names, so printMessage(Severity.E, Type.MISSING, "Missing
    // property: server") writes "E MISSING Missing property: server" to standard error.
    String line = severity + " " + type + " " + text;
    if( severity == Severity.E ){
      System.err.println( line );
    }else{
      System.out.println( line );
    }
  }
}
