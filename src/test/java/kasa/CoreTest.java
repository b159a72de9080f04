/*
 * The register's core: receipts of the terminal stored and printed by the program's handler,
 * vouchers, messages and the export of receipts to the central database's stand-in.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kasa.backwork.BackworkExportTer;
import kasa.device.TerminalDocument;
import kasa.library.TngConnection;

class CoreTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.init();
  }

  /**
   * Stores the document through the handler and returns its generated xx key, found by the
   * operation name. Each call in a test therefore needs a distinct operation.
   */
  private static String save(Date time, boolean seller, String operation, String body) throws Exception
  {
    TerminalDocument d = new TerminalDocument();
    d.datetime = time;
    d.operation = operation;
    d.ac = "AC1";
    d.seller = seller;
    d.body = body;
    new KasaTerminalHandler().saveDocument(d);
    return (String)query("SELECT xx FROM pckasaterminal WHERE operacia='" + operation + "'");
  }

  private static Object query(String sql) throws Exception
  {
    return KasaShare.connectionLocal.queryObject(sql);
  }

  @Test
  void receiptIsStoredAndReadBack() throws Exception
  {
    // A fixed time, so a later receipt can be made exactly one second newer.
    Date t = new Date(1_700_000_000_000L);
    TerminalDocument d = TerminalUtilities.loadDocument(save(t, true, "OP1", "x".repeat(2500)));
    assertTrue(d.seller);
    assertEquals("OP1", d.operation);
    // A 2500-character body comes back as 2000 characters, so storing cuts it to 2000.
    assertEquals(2000, d.body.length());
    // The cashier and register are not set on the document here, so they are filled in on the way
    // through saveDocument and loadDocument.
    assertEquals("TEST", d.cashier);
    assertEquals("01", d.kasa);
    assertFalse(d.exported);
    // An unknown key returns null rather than throwing.
    assertNull(TerminalUtilities.loadDocument("unknown"));
    assertFalse(TerminalUtilities.loadDocument(save(t, false, "OP2", "customer")).seller);
    // OP1 and OP2 share the same time, and the customer copy OP2 is what is read as the last body.
    assertEquals("customer", TerminalUtilities.readLastDocumentBody());
    save(new Date(t.getTime() + 1000), true, "OP3", "newest");
    // One second later, OP3 becomes the last body.
    assertEquals("newest", TerminalUtilities.readLastDocumentBody());
  }

  @Test
  void savedVoucherIsCancelled() throws Exception
  {
    Voucher v = new Voucher();
    // Two pieces at 2.50 each give a total of 5.00.
    VoucherItem vi = new VoucherItem(new VoucherTovar(), new BigDecimal("2"), v.censkup);
    vi.setCenaForMobileAbon(new BigDecimal("2.50"), BigDecimal.ZERO);
    v.add(vi);
    v.suma = v.calcSuma();
    VoucherPlatba p = new VoucherPlatba(VoucherPlatba.DRUH_HOTOVOST);
    p.suma = v.suma;
    v.platby.add(p);
    // Cancelling fails before the voucher is saved.
    assertFalse(v.zrusDokladForce());
    v.ulozDoklad();
    // The first saved voucher gets document number "1".
    assertEquals("1", v.cdok);
    assertTrue(v.zrusDokladForce());
    assertEquals("A", query("SELECT zruseny FROM doklad"));
    // Cancelling flags the voucher with A, and the stored payment keeps its 5.00.
    assertEquals(new BigDecimal("5.00"), query("SELECT suma FROM doklad_platba"));
  }

  @Test
  void priceIsTheLatestValidAtTheDate() throws Exception
  {
    TngConnection c = KasaShare.connectionLocal;
    c.executeUpdate(c.prepareStatement("INSERT INTO tovar VALUES('D5','Dobitie 5','MOB','ORANGE')"));
    // Three prices of one item. The newest lies in the future, so at the voucher's accounting date
    // the middle row is the latest valid one: 5, not 4 or 6.
    c.executeUpdate(c.prepareStatement("INSERT INTO cennik VALUES('MO','D5','2020-01-01',4,0),('MO','D5','2021-01-01',5,0),('MO','D5','2999-01-01',6,0)"));
    VoucherTovar t = new VoucherTovar();
    assertTrue(t.load(c, "D5"));
    assertTrue(t.isMobile());
    assertEquals(new BigDecimal("5.00"), t.findCena(c, "MO", new Voucher().getDateUct(), null, null).cenaSdph);
    // A price list with no row gives null.
    assertNull(t.findCena(c, "XX", new Date(), null, null));
    assertFalse(t.load(c, "none"));
  }

  @Test
  void messageIsSaved() throws Exception
  {
    MessageUtilities.saveAndCommit("KARTA_REFUND", 2, "title", "detail", true);
    // The title is not part of the checked columns: the code, level 2, the detail and the cashier
    // TEST are concatenated.
    assertEquals("KARTA_REFUND2detailTEST", query("SELECT kod||uroven||popis||pokladnik FROM sprava"));
  }

  @Test
  void receiptIsExported() throws Exception
  {
    // nanoTime makes the in-memory database name unique per run, and DB_CLOSE_DELAY=-1 keeps it
    // alive between connections; RUNSCRIPT creates its tables.
    String centralUrl = "jdbc:h2:mem:central" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/central.sql'";
    TngConnection central = new TngConnection(centralUrl);
    KasaShare.config.dbCentralUrl = centralUrl;
    // a receipt that reached the central database before the register stopped is not sent again
    String sent = save(new Date(), true, "SENT", "sent");
    // Puts this receipt's key into the central table before the export starts. The commit makes it
    // visible to the exporter's connection.
    java.sql.PreparedStatement st = central.prepareStatement("INSERT INTO pckasaterminal(xx) VALUES(?)");
    st.setString(1, sent);
    central.executeUpdate(st);
    central.commit();
    BackworkExportTer.start();
    try {
      String xx = save(new Date(), true, "OP", "body");
      // Polls at most 100 times 50 ms, about five seconds, for the background export.
      for (int i = 0; i < 100 && !TerminalUtilities.loadDocument(xx).exported; i++)
        Thread.sleep(50);
      assertTrue(TerminalUtilities.loadDocument(xx).exported);
      assertEquals("body", central.queryObject("SELECT dokument FROM pckasaterminal WHERE xx='" + xx + "'"));
      // The receipt already present centrally also ends marked exported.
      assertTrue(TerminalUtilities.loadDocument(sent).exported);
    }
    finally {
      // Stops the background export even when an assertion fails.
      BackworkExportTer.stop();
    }
  }

  @Test
  void handlerPrintsReceipt() throws Exception
  {
    KasaTerminalHandler h = new KasaTerminalHandler();
    // A successful print returns null and appends the text to the configured printer file.
    assertNull(h.doPrint("RECEIPT", true));
    assertNull(h.doPrint("SLIP", false));
    // The first call, with true, leaves four more blank lines after its text than the second, with
    // false.
    assertEquals("RECEIPT\n\n\n\n\nSLIP\n", Files.readString(Path.of(KasaShare.config.printerFile)));
    KasaShare.config.printerFile = null;
    // With no printer file configured, doPrint returns a non-null result instead of printing.
    assertNotNull(h.doPrint("RECEIPT", true));
  }
}
