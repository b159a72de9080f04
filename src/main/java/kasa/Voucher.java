/*
 * A voucher (doklad) of the register: its items, payments and total, saved to the local table
 * doklad (items to doklad_polozka, payments to doklad_platba) and cancelled there.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import kasa.library.TngConnection;
import kasa.swing.TngSwing;

public class Voucher
{
  public String xx;
  public String cdok;
  public String vs;
  public String censkup;
  /**
   * ulozDoklad writes this field as it stands; calcSuma returns the total but does not store it
   * here.
   */
  public BigDecimal suma;
  public final ArrayList<VoucherPlatba> platby = new ArrayList<>();
  public final ArrayList<VoucherItem> items = new ArrayList<>();
  /**
   * Stored by ulozDoklad as a one-letter string; it starts as 'K'.
   */
  private char typ = 'K';

  /**
   * Novy doklad v cenovej skupine z konfiguracie
   */
  public Voucher()
  {
    // Reads KasaShare.config, so a voucher can only be created after Kasa.main has set the config.
    censkup = KasaShare.config.censkup;
    createNewVs();
  }

  public void add(VoucherItem item)
  {
    items.add(item);
  }

  /**
   * Sucet poloziek
   */
  public BigDecimal calcSuma()
  {
    // Each item's sum is already rounded to 2 places by recalc. For example, 1.50×3 = 4.50 plus
    // 0.99×1 = 0.99 gives 5.49. No items gives ZERO.
    BigDecimal sum = BigDecimal.ZERO;
    for (VoucherItem vi : items)
      sum = sum.add(vi.getSuma());
    return sum;
  }

  /**
   * Zrusi to, co nastavi ulozenie a vs, aby sa doklad ulozil ako novy
   */
  public void clearBeforeSave()
  {
    xx = null;
    cdok = null;
    // After this, vs stays null until createNewVs is called, and ulozDoklad would save it as null.
    vs = null;
  }

  /**
   * Zmeni typ dokladu a prepocita polozky
   */
  public void changeTypDokladuAndRecalcAll(char typ)
  {
    this.typ = typ;
    for (VoucherItem vi : items)
      vi.recalc();
  }

  /**
   * Novy variabilny symbol (10 cislic z casu)
   */
  public void createNewVs()
  {
    // The value is whole seconds since the epoch: 1700000000123 ms gives "1700000000". Two calls
    // within the same second give the same vs.
    vs = String.valueOf(System.currentTimeMillis() / 1000);
  }

  /**
   * Datum uctovania: dnes
   */
  public Date getDateUct()
  {
    // Midnight at the start of today in the system time zone.
    return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  /**
   * Ulozi doklad s polozkami a platbami pod novym cislom a commitne
   */
  public void ulozDoklad() throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      String newXx = TngConnection.getNewXx();
      // The next number is the table's highest cdok plus 1, or 1 for an empty table; it is read in
      // the same transaction as the inserts.
      int newCdok = ((Number)connection.queryObject("SELECT COALESCE(MAX(cdok),0)+1 FROM doklad")).intValue();
      st = connection.prepareStatement("INSERT INTO doklad(xx,cdok,vs,typ,censkup,suma,datum,pokladnik,kasa) VALUES(?,?,?,?,?,?,?,?,?)");
      st.setString(1, newXx);
      st.setInt(2, newCdok);
      st.setString(3, vs);
      st.setString(4, String.valueOf(typ));
      st.setString(5, censkup);
      st.setBigDecimal(6, suma);
      st.setTimestamp(7, TngConnection.getSqlDateTime(new Date()));
      st.setString(8, KasaShare.getPokladnik().login);
      st.setString(9, KasaShare.config.kasaKod);
      connection.executeUpdate(st);
      // Closed before st is reused for the next statement; the finally block closes only the last
      // one.
      connection.close(st);
      st = connection.prepareStatement("INSERT INTO doklad_polozka(xx,doklad,kod,nazov,censkup,mnozstvo,cena_sdph,sadzba_dph,suma) VALUES(?,?,?,?,?,?,?,?,?)");
      for (VoucherItem vi : items) {
        st.setString(1, TngConnection.getNewXx());
        st.setString(2, newXx);
        st.setString(3, vi.tovar.kod);
        st.setString(4, vi.tovar.nazov);
        st.setString(5, vi.censkup);
        st.setBigDecimal(6, vi.mnozstvo);
        st.setBigDecimal(7, vi.cenaSdph);
        st.setBigDecimal(8, vi.sadzbaDph);
        st.setBigDecimal(9, vi.getSuma());
        connection.executeUpdate(st);
      }
      connection.close(st);
      st = connection.prepareStatement("INSERT INTO doklad_platba(xx,doklad,druh,suma,cashback,terminal_id,auth_code,card_brand,card_code) VALUES(?,?,?,?,?,?,?,?,?)");
      for (VoucherPlatba vp : platby) {
        st.setString(1, TngConnection.getNewXx());
        st.setString(2, newXx);
        st.setString(3, String.valueOf(vp.druh));
        st.setBigDecimal(4, vp.suma);
        st.setBigDecimal(5, vp.cashback);
        st.setString(6, vp.terminalId);
        st.setString(7, vp.authCode);
        st.setString(8, vp.cardBrand);
        st.setString(9, vp.cardCode);
        connection.executeUpdate(st);
      }
      // One commit covers the voucher, its items and its payments. xx and cdok are set only after
      // it succeeds, so a failed save leaves their earlier values.
      connection.commit();
      xx = newXx;
      cdok = String.valueOf(newCdok);
    }
    catch (Exception e) {
      // Discards the rows already inserted in this attempt, then passes the failure to the caller.
      connection.rollback();
      throw e;
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Oznaci ulozeny doklad ako zruseny; chybu zobrazi. Vrati true, ak sa zrusil
   */
  public boolean zrusDokladForce()
  {
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      // Matches by xx. A voucher never saved has xx null, matches no row and gives false.
      st = connection.prepareStatement("UPDATE doklad SET zruseny='A' WHERE xx=?");
      st.setString(1, xx);
      int count = connection.executeUpdate(st);
      connection.commit();
      return (count == 1);
    }
    catch (Throwable e) {
      // Failures are shown to the cashier instead of being thrown; the method then reports false.
      TngSwing.exceptionShow(e);
      return false;
    }
    finally {
      connection.close(st);
    }
  }

}
