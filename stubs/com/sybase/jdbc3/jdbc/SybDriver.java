/**
 * Stand-in for the SybDriver class of Sybase's jConnect driver, which no
 * registry serves. It hands on to H2: the URL
 * jdbc:sybase:Tds:HOST:PORT/DB is opened as jdbc:h2:tcp://HOST:PORT/DB
 * with the same user and password, so H2's TCP server checks the login.
 **/
package com.sybase.jdbc3.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class SybDriver extends org.h2.Driver implements com.sybase.jdbcx.SybDriver{

  private final static String prefix = "jdbc:sybase:Tds:";

  // protocol version set by the caller; kept only
  private int version;

  public void setVersion(int version){
    this.version = version;
  }

  public boolean acceptsURL(String url){
    return url != null && url.startsWith(prefix);
  }

  public Connection connect(String url, Properties info) throws SQLException{
    if( !acceptsURL(url) ){
      return null;
    }
    // Because super is H2's driver, a wrong password fails with H2's error text, not jConnect's.
    return super.connect( "jdbc:h2:tcp://" + url.substring(prefix.length()), info );
  }
}
