/**
 * Stand-in for the SybDriver interface of Sybase's jConnect driver, which no
 * registry serves: only the member that OPUS.DB.SybaseConnection calls.
 **/
package com.sybase.jdbcx;

import java.sql.Driver;

public interface SybDriver extends Driver{

  /**
   * Sets the protocol version the driver uses.
   **/
  public void setVersion(int version);
}
