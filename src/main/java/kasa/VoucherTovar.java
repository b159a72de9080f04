/*
 * Goods from the local table tovar; prices from the local table cennik.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import kasa.library.TngConnection;

public class VoucherTovar
{
  public String kod;
  public String nazov;
  public String tovskup;
  public String znacka;

  /**
   * Nacita tovar podla kodu; vrati false, ak neexistuje
   */
  public boolean load(TngConnection connection, String kod) throws Exception
  {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT nazov,tovskup,znacka FROM tovar WHERE kod=?");
      st.setString(1, kod);
      ResultSet rs = connection.executeQuery(st);
      if (!rs.next())
        return false;
      this.kod = kod;
      nazov = rs.getString(1);
      tovskup = rs.getString(2);
      znacka = rs.getString(3);
      return true;
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Vrati true pre tovar zo skupiny dobitia mobilov
   */
  public boolean isMobile()
  {
    return (tovskup != null && tovskup.equals(KasaShare.config.tovskupMobile));
  }

  /**
   * Posledna cena platna k datumu v cenovej skupine, alebo null. Posledne dva parametre sa nepouzivaju
   */
  public VoucherCena findCena(TngConnection connection, String censkup, Date datum, String unused1, String unused2) throws Exception
  {
    PreparedStatement st = null;
    try {
      st = connection.prepareStatement("SELECT cena_sdph,sadzba_dph FROM cennik WHERE censkup=? AND kod=? AND platnost_od<=? ORDER BY platnost_od DESC");
      st.setString(1, censkup);
      st.setString(2, kod);
      st.setTimestamp(3, TngConnection.getSqlDateTime(datum));
      ResultSet rs = connection.executeQuery(st);
      if (!rs.next())
        return null;
      VoucherCena cena = new VoucherCena();
      cena.censkup = censkup;
      cena.cenaSdph = rs.getBigDecimal(1);
      cena.sadzbaDph = rs.getBigDecimal(2);
      return cena;
    }
    finally {
      connection.close(st);
    }
  }

}
