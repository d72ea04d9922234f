/**
 * Stand-in for a SQL Server, which cannot run here; not a database server.
 * It listens on port 1433 of the loopback address, speaks only the part of
 * TDS 7.4 (MS-TDS) that OPUS.DB.MSSQLConnection and its command-line check
 * use (pre-login, login, sp_tables), and keeps the data in H2: a login opens
 * the H2 URL prefix given as first argument plus the database name, with the
 * client's user and password, so H2 checks the login.
 * Usage: java mssql.SQLServerStandIn jdbc:h2:tcp://localhost:9992/
 **/
package mssql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class SQLServerStandIn implements Runnable{

  // SQL_Latin1_General_CP1_CI_AS
  private final static byte[] collation = { 0x09, 0x04, (byte)0xD0, 0x00, 0x34 };

  // sp_tables result columns and the H2 metadata columns they come from
  private final static String[] columns = { "TABLE_QUALIFIER", "TABLE_OWNER", "TABLE_NAME", "TABLE_TYPE", "REMARKS" };
  private final static String[] h2Columns = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" };

  private final Socket socket;
  private final String prefix;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private int type;
  private Connection con;

  private SQLServerStandIn(Socket socket, String prefix){
    this.socket = socket;
    this.prefix = prefix;
  }

  public static void main(String[] argv) throws IOException{
    ServerSocket server = new ServerSocket( 1433, 50, InetAddress.getLoopbackAddress() );
    while( true ){
      new Thread( new SQLServerStandIn(server.accept(), argv[0]) ).start();
    }
  }

  public void run(){
    try( Socket s = socket ){
      DataInputStream in = new DataInputStream( s.getInputStream() );
      boolean open = true;
      while( open ){
        byte[] body = read(in);
        // Unlike SQL Server, requests are not parsed: any message other than a login whose body
        // contains sp_tables in UTF-16 gets the full table list, whatever its parameters.
        if( type == 0x12 ){
          // PRELOGIN: VERSION 15.0.2000, ENCRYPTION not supported
          out.writeBytes( new byte[]{ 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte)0xFF, 15, 0, 0x07, (byte)0xD0, 0, 0, 2 } );
        }else if( type == 0x10 ){
          // a refused login is answered, then the connection closes
          open = login(body);
        }else if( new String(body, StandardCharsets.ISO_8859_1).contains("s\0p\0_\0t\0a\0b\0l\0e\0s\0") ){
          tables();
        }else{
          error( 50000, 16, "Only sp_tables is served by this stand-in." );
        }
        send( s.getOutputStream() );
      }
    }catch(IOException | SQLException e){
      // the client went away or H2 failed: the connection ends
    }finally{
      try{
        if( con != null ) con.close();
      }catch(SQLException e){}
    }
  }

  /**
   * Opens the H2 connection for a LOGIN7 body and writes the reply tokens.
   **/
  private boolean login(byte[] body){
    String user = field(body, 40, false);
    try{
      con = DriverManager.getConnection( prefix + field(body, 68, false), user, field(body, 44, true) );
    }catch(SQLException e){
      error( 18456, 14, "Login failed for user '" + user + "'. " + e.getMessage() );
      return false;
    }
    out.write(0xE3); le(8, 2); out.write(7); out.write(5); out.writeBytes(collation); out.write(0);
    String program = "SQLServerStandIn";
    out.write(0xAD); le(10 + 2 * program.length(), 2); out.write(1);
    out.writeBytes( new byte[]{ 0x74, 0, 0, 4 } ); text(program, 1);
    out.writeBytes( new byte[]{ 15, 0, 0x07, (byte)0xD0 } );
    done(0, 0);
    return true;
  }

  /**
   * Writes H2's table list as the sp_tables result.
   **/
  private void tables() throws SQLException{
    out.write(0x81); le(columns.length, 2);
    for( String name : columns ){
      le(0, 4); le(1, 2); out.write(0xE7); le(8000, 2); out.writeBytes(collation); text(name, 1);
    }
    int count = 0;
    try( ResultSet rs = con.getMetaData().getTables(null, null, null, null) ){
      for( ; rs.next(); count++ ){
        out.write(0xD1);
        for( String name : h2Columns ){
          String value = rs.getString(name);
          byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_16LE);
          le(bytes == null ? 0xFFFF : bytes.length, 2);
          if( bytes != null ) out.writeBytes(bytes);
        }
      }
    }
    done(0x10, count);
  }

  private void error(int number, int severity, String message){
    out.write(0xAA); le(14 + 2 * message.length(), 2); le(number, 4); out.write(1); out.write(severity);
    text(message, 2); text("", 1); text("", 1); le(0, 4);
    done(0x02, 0);
  }

  private void done(int status, long count){
    out.write(0xFD); le(status, 2); le(0xC1, 2); le(count, 8);
  }

  private void le(long value, int bytes){
    for( int i = 0; i < bytes; i++ ) out.write( (int)(value >>> (8 * i)) );
  }

  private void text(String s, int lengthBytes){
    le(s.length(), lengthBytes);
    out.writeBytes( s.getBytes(StandardCharsets.UTF_16LE) );
  }

  /**
   * Returns a LOGIN7 string whose offset and length stand at pos; the
   * password's obfuscation (nibbles swapped, then XOR 0xA5) is undone.
   **/
  private static String field(byte[] body, int pos, boolean password){
    int offset = u16(body, pos);
    byte[] bytes = Arrays.copyOfRange(body, offset, offset + 2 * u16(body, pos + 2));
    for( int i = 0; password && i < bytes.length; i++ ){
      int b = (bytes[i] ^ 0xA5) & 0xFF;
      bytes[i] = (byte)((b << 4) | (b >> 4));
    }
    return new String(bytes, StandardCharsets.UTF_16LE);
  }

  private static int u16(byte[] body, int pos){
    return (body[pos] & 0xFF) | (body[pos + 1] & 0xFF) << 8;
  }

  /**
   * Reads one message, packet by packet up to the one with status EOM.
   **/
  private byte[] read(DataInputStream in) throws IOException{
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] header = new byte[8];
    do{
      in.readFully(header);
      type = header[0];
      body.writeBytes( in.readNBytes( ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8 ) );
    }while( (header[1] & 0x01) == 0 );
    return body.toByteArray();
  }

  /**
   * Sends the reply built in out as packets of at most 4096 bytes.
   **/
  private void send(OutputStream os) throws IOException{
    byte[] reply = out.toByteArray();
    out.reset();
    int start = 0, id = 1;
    do{
      // Replies are always cut into packets of at most 4096 bytes, unlike SQL Server, which uses
      // the packet size negotiated at login.
      int length = Math.min(4088, reply.length - start);
      os.write( new byte[]{ 0x04, (byte)(start + length == reply.length ? 1 : 0),
                            (byte)((length + 8) >> 8), (byte)(length + 8), 0, 0, (byte)id++, 0 } );
      os.write(reply, start, length);
      start += length;
    }while( start < reply.length );
    os.flush();
  }
}
