/*
 * Subclass of InternalDatabase that ignores the driver, username and password, and uses only the
 * URL argument as the database name.
 */
package com.dalrevel.pinsafe.server.user.database.test;

import com.dalrevel.pinsafe.server.user.database.DatabaseException;
import com.dalrevel.pinsafe.server.user.database.InternalDatabase;

/**
 * @see InternalDatabase
 */
public class TestInternalDatabase extends InternalDatabase {
  public TestInternalDatabase() throws DatabaseException {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.dalrevel.pinsafe.server.user.database.InternalDatabase
   * #setConnectionParameters(java.lang.String, java.lang.String,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void setConnectionParameters(final String driver,
      final String URL, final String username, final String password) {
    // When the URL is null or empty, the fixed name "swivel" is used. Any other value, e.g.
    // "testdb", becomes the name unchanged.
    if ((URL == null) || ("".equals(URL))) {
      setDBName("swivel");
    } else {
      setDBName(URL);
    }
  }
}
