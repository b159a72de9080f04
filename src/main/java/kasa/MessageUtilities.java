/*
 * Messages of the register (e.g. a failed terminal confirmation), kept in the local table sprava.
 */
package kasa;

import java.sql.PreparedStatement;
import java.util.Date;

import kasa.library.TngConnection;
import kasa.swing.TngSwing;

public final class MessageUtilities
{

  private MessageUtilities()
  {
  }

  /**
   * Ulozi spravu a commitne; chybu zobrazi. Posledny parameter nic nevyberie (ziadne volanie neukazuje co)
   */
  public static void saveAndCommit(String kod, int uroven, String nazov, String popis, boolean unused)
  {
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      String sql = "INSERT INTO sprava(xx,cas,kod,uroven,nazov,popis,pokladnik,kasa) VALUES(?,?,?,?,?,?,?,?)";
      st = connection.prepareStatement(sql);
      st.setString(1, TngConnection.getNewXx());
      st.setTimestamp(2, TngConnection.getSqlDateTime(new Date()));
      st.setString(3, kod);
      st.setInt(4, uroven);
      st.setString(5, nazov);
      st.setString(6, popis);
      st.setString(7, KasaShare.getPokladnik().login);
      st.setString(8, KasaShare.config.kasaKod);
      connection.executeUpdate(st);
      connection.commit();
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    finally {
      connection.close(st);
    }
  }

}
