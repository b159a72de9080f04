/*
 * One JDBC connection with autocommit off, and helpers for statements, dates and new keys.
 */
package kasa.library;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public final class TngConnection
{
  private final Connection connection;

  public TngConnection(String jdbcUrl) throws Exception
  {
    connection = DriverManager.getConnection(jdbcUrl);
    connection.setAutoCommit(false);
  }

  public PreparedStatement prepareStatement(String sql) throws Exception
  {
    return connection.prepareStatement(sql);
  }

  public int executeUpdate(PreparedStatement st) throws Exception
  {
    return st.executeUpdate();
  }

  public ResultSet executeQuery(PreparedStatement st) throws Exception
  {
    return st.executeQuery();
  }

  /**
   * First column of the first row, null when there is no row
   */
  public Object queryObject(String sql) throws Exception
  {
    try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      return rs.next() ? rs.getObject(1) : null;
    }
  }

  public void commit() throws Exception
  {
    connection.commit();
  }

  public void rollback() throws Exception
  {
    connection.rollback();
  }

  /**
   * Closes the connection
   */
  public void close() throws Exception
  {
    connection.close();
  }

  /**
   * Closes the statement (null is allowed); a failure is only logged
   */
  public void close(Statement st)
  {
    if (st == null)
      return;
    try {
      st.close();
    }
    catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }

  public static Timestamp getSqlDateTime(Date date)
  {
    return date == null ? null : new Timestamp(date.getTime());
  }

  /**
   * New unique key for an xx column (32 chars)
   */
  public static String getNewXx()
  {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
