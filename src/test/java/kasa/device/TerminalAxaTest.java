/*
 * The terminal driver against the terminal's stand-in (stubs/axa) started in-process on a free
 * port; this test is the driver's handler: it stores receipts, records prints, answers questions.
 */
package kasa.device;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import axa.AxaTerminal;
import kasa.KasaShare;
import kasa.TerminalUtilities;
import kasa.TestDb;

/**
 * Runs the TerminalAxa driver against an AxaTerminal served in-process on a free local port, and
 * implements TerminalHandler so the driver's callbacks fill lists that the tests then inspect.
 * setUp builds a fresh database and server for each test and opens the driver. tearDown closes the
 * driver before stopping the server. saveDocument stores each document through TerminalUtilities
 * before recording it, so the list can be checked against the pckasaterminal table. The answer
 * field decides every doAsk reply, so a test can flip the customer's reply partway through.
 */
class TerminalAxaTest implements TerminalHandler {

  private AxaTerminal stand;
  private TerminalAxa t;
  private final List<TerminalDocument> docs = new ArrayList<>();
  private final List<String> printed = new ArrayList<>(), asked = new ArrayList<>(), errors = new ArrayList<>(), console = new ArrayList<>();
  /**
   * The reply that doAsk gives to every question; the server approves a signature only when the
   * reply is 1, so '2' makes it cancel with 999.
   */
  private char answer = '1';

  @BeforeEach void setUp() throws Exception {
    TestDb.init();
    // Port 0 takes any free port; the terminal id and code here must match those the driver gets,
    // or the server answers 992 and opening fails.
    stand = new AxaTerminal(0, "T0000001", "AXAPAY");
    stand.start();
    t = driver(stand.getPort(), "T0000001");
    t.open();
  }

  @AfterEach void tearDown() throws Exception {
    t.close();
    stand.stop();
  }

  private TerminalAxa driver(int port, String terminalId) {
    var d = new TerminalAxa();
    d.setHost("localhost");
    d.setPort(port);
    d.setApplicationId("PCKASA");
    d.setTerminalId(terminalId);
    d.setAxapayCode("AXAPAY");
    d.setLogging(false);
    d.setHandler(this);
    return d;
  }

  @Override public void saveDocument(TerminalDocument d) throws Exception {
    // Saves before recording, so a failing save keeps the document out of docs.
    TerminalUtilities.saveDocumentAndCommit(d);
    docs.add(d);
  }
  @Override public String doPrint(String d, boolean feed) { printed.add(d); return null; }
  @Override public void doPrintImmediate(String d, long timeEnds) { printed.add(d); }
  @Override public char doAsk(String q, String[] o, String keys, long timeEnds) { asked.add(q + " " + String.join("/", o)); return answer; }
  @Override public void doError(Throwable e) { errors.add(e.getMessage()); }
  @Override public void doError(String e) { errors.add(e); }
  @Override public boolean noPrintPay() { return false; }

  private TerminalResultPay pay(String suma, String cashback) {
    var r = new TerminalResultPay();
    t.cardPay(new BigDecimal(suma), cashback == null ? null : new BigDecimal(cashback), "123", r, console::add);
    return r;
  }

  private TerminalResultCmd realize() {
    var r = new TerminalResultCmd();
    t.realize(r, console::add);
    return r;
  }

  private TerminalResultMobile mobile(String barcode) {
    var r = new TerminalResultMobile();
    t.mobileReserve(barcode, r, console::add);
    return r;
  }

  private static <T> T last(List<T> l) {
    return l.get(l.size() - 1);
  }

  @Test void openAndItsErrors() throws Exception {
    assertTrue(t.isOpened());
    int free;
    // The socket only borrows a free port and is closed at once, so nothing listens there and open
    // must fail on connect.
    try (var s = new ServerSocket(0)) {
      free = s.getLocalPort();
    }
    var d = driver(free, "T0000001");
    assertThrows(Exception.class, d::open);
    assertFalse(d.isOpened());
    // The server accepts any connection, but its answers to a foreign terminal id are 992, which
    // the driver reports with TERMINAL ID in the message.
    var other = driver(stand.getPort(), "T0000002");
    var e = assertThrows(Exception.class, other::open);
    assertTrue(e.getMessage().contains("TERMINAL ID"), e.getMessage());
    assertFalse(other.isOpened());
    other.close();
  }

  @Test void cardPayment() throws Exception {
    // 12.50 is 1250 cents: even gives VISA, 1250*7 % 10000 gives 8750 for the card number, and
    // below 2000 cents the server marks no PIN. Two documents come from the merchant copy and the
    // final answer, but only the customer copy is printed.
    var r = pay("12.50", null);
    assertTrue(r.success);
    assertEquals("VISA", r.cardBrand);
    assertEquals("************8750", r.cardCode);
    assertEquals(new BigDecimal("12.50"), r.amount);
    assertFalse(r.pinUsed);
    assertEquals(2, docs.size());
    assertEquals(2L, ((Number) KasaShare.connectionLocal.queryObject("SELECT COUNT(*) FROM pckasaterminal")).longValue());
    assertTrue(docs.stream().allMatch(d -> r.authCode.equals(d.ac) && d.error == null && d.body.contains("12.50 EUR")));
    assertNotEquals(docs.get(0).seller, docs.get(1).seller);
    assertEquals(1, printed.size());
    assertTrue(printed.get(0).contains("Kópia pre zákazníka") && printed.get(0).contains("AC: " + r.authCode));
    assertTrue(t.needRealize());

    // 5000 cents is at least 2000 and needs no signature, so the server sets the PIN flag; the
    // cashback is already inside the amount.
    var c = pay("50.00", "20.00");
    assertTrue(c.success);
    assertEquals(new BigDecimal("50.00"), c.amount);
    assertTrue(c.pinUsed);
    assertNotEquals(r.authCode, c.authCode);
    assertTrue(last(printed).contains("cashback: 20.00 EUR"));
    assertTrue(realize().success);
    assertFalse(t.needRealize());
    assertTrue(errors.isEmpty(), errors.toString());
  }

  @Test void signatureQuestion() {
    // From 10000 cents the server asks for the signature before approving, and the answer '1'
    // accepts it.
    var r = pay("150.00", null);
    assertTrue(r.success);
    assertFalse(r.pinUsed);
    assertEquals("Podpis zákazníka súhlasí? Áno/Nie", asked.get(0));
    assertTrue(printed.get(0).contains("Podpis zákazníka:"));
    answer = '2';
    assertFalse(pay("100.00", null).success);
    assertTrue(last(errors).contains("[999]"), last(errors));
  }

  @Test void declinedPayment() {
    // Any amount whose cents end in 51 is declined with code 051, reported on the document without
    // the leading zero.
    assertFalse(pay("10.51", null).success);
    assertEquals("51", last(docs).error);
    assertTrue(last(docs).body.contains("ZAMIETNUTÉ"));
    assertTrue(last(errors).contains("[51] Transakcia zamietnutá bankou"), last(errors));
  }

  @Test void cancelPayments() {
    // A cancel only matches the session's last approved payment, by auth code and amount.
    var r = pay("30.00", null);
    var res = new TerminalResultCmd();
    t.cardRevert(r.authCode, new BigDecimal("30.00"), res, console::add);
    assertTrue(res.success);
    assertEquals("Zrušenie platby bankovou kartou", last(docs).operation);
    assertTrue(last(printed).contains("ZRUŠENIE PLATBY"));

    // After another payment, the older one no longer matches the server's cancel check, so the
    // driver is expected to return the sum to the card instead.
    var older = pay("10.00", null);
    pay("20.00", null);
    res = new TerminalResultCmd();
    t.cardRevert(older.authCode, new BigDecimal("10.00"), res, console::add);
    assertTrue(res.success);
    assertEquals("Návrat sumy na bankovú kartu", last(docs).operation);
    assertTrue(realize().success);
    assertTrue(errors.isEmpty(), errors.toString());
  }

  @Test void refunds() {
    var r = new TerminalResultPay();
    // A refund leaves the terminal waiting for realize, while cardRefundSolo finishes at once.
    t.cardRefund(new BigDecimal("15.00"), "123", r, console::add);
    assertTrue(r.success);
    assertTrue(t.needRealize());
    assertTrue(last(printed).contains("NÁVRAT NA KARTU"));
    assertTrue(realize().success);
    var s = new TerminalResultPay();
    t.cardRefundSolo(new BigDecimal("5.00"), s, console::add);
    assertTrue(s.success);
    assertFalse(t.needRealize());
    assertEquals("Samostatný návrat sumy na bankovú kartu", last(docs).operation);
    assertTrue(errors.isEmpty(), errors.toString());
  }

  @Test void reportsAndLinkTests() {
    // 12.00 counts as one payment of 1200 cents. DX shows the totals, DZ prints them and resets
    // them, and the DX after that shows zero.
    pay("12.00", null);
    assertTrue(realize().success);
    var r = new TerminalResultCmd();
    t.reportDX(r, console::add);
    assertTrue(r.success);
    assertTrue(last(printed).contains("Platby: 1 12.00 EUR"), last(printed));
    t.reportDZ(r, console::add);
    assertTrue(last(printed).contains("DENNÁ UZÁVIERKA") && last(printed).contains("Platby: 1 12.00 EUR"));
    t.reportDX(r, console::add);
    assertTrue(last(printed).contains("Platby: 0 0.00 EUR"), last(printed));
    // The link tests still get a receipt text from the server, but the driver must not print it.
    int n = printed.size();
    t.testLinkAC(r, console::add);
    assertTrue(r.success);
    assertEquals("Test pripojenia autorizačného centra", last(docs).operation);
    t.testLinkAVAS(r, console::add);
    assertTrue(r.success);
    assertEquals("Test pripojenia služby AVAS", last(docs).operation);
    assertEquals(n, printed.size());
  }

  @Test void mobileAndAbon() throws Exception {
    // The amount is read from the barcode's last four digits: 0250 gives 2.50, and 0199 below
    // gives 1.99.
    var m = mobile("12345670250");
    assertTrue(m.success);
    assertEquals(new BigDecimal("2.50"), m.amount);
    var c = new TerminalResultCmd();
    t.mobileRevert("12345670250", m.authCode, c, console::add);
    assertTrue(c.success);
    // Fewer than eight digits fails the server's barcode check with 014.
    assertFalse(mobile("1234").success);
    assertTrue(last(errors).contains("[14] Neplatný čiarový kód"), last(errors));
    errors.clear();
    assertEquals(new BigDecimal("1.99"), mobile("87654320199").amount);
    var a = new TerminalResultAbon();
    // A code starting with 99 is an Abon voucher; its last digits 1000 give 10.00.
    t.abonReserve("9912345678901000", a, console::add);
    assertTrue(a.success);
    assertEquals(new BigDecimal("10.00"), a.amount);
    t.saveDocumentsAvas();
    assertEquals(2, docs.size());
    assertTrue(realize().success);
    assertEquals(2, printed.size());
    var p = printed.get(1);
    // The server sends the voucher code masked with XXXX groups; the printed receipt must show the
    // whole 16-digit code, grouped by four and equal to the EAN line.
    var k = Pattern.compile("Kód: (\\d{4}) (\\d{4}) (\\d{4}) (\\d{4}) *\n<ean>(\\d{16})\nĎakujeme").matcher(p);
    assertTrue(k.find(), p);
    assertEquals(k.group(1) + k.group(2) + k.group(3) + k.group(4), k.group(5));
    assertFalse(p.contains("XXXX"));
    assertTrue(errors.isEmpty(), errors.toString());
  }

  @Test void unrealizeRevertsWaiting() throws Exception {
    mobile("12345670250");
    t.abonReserve("9912345678901000", new TerminalResultAbon(), console::add);
    console.clear();
    // Both waiting reservations are reverted without error lines or prints, which leaves nothing
    // to realize.
    t.unrealize(console::add);
    assertFalse(t.needRealize());
    assertTrue(console.stream().noneMatch(l -> l.startsWith("Chyba")), console.toString());
    assertTrue(errors.isEmpty(), errors.toString());
    assertTrue(printed.isEmpty());
    // the link drops after a reservation: the revert goes over a new connection in the same session
    mobile("12345670250");
    var client = AxaTerminal.class.getDeclaredField("client");
    client.setAccessible(true);
    ((Socket) client.get(stand)).close();
    // This payment fails on the dropped link; its error is cleared so that only unrealize's errors
    // are checked.
    assertFalse(pay("10.00", null).success);
    errors.clear();
    t.unrealize(console::add);
    assertTrue(errors.isEmpty(), errors.toString());
  }

  @Test void unikasa() {
    var r = new TerminalResultUnikasa();
    // The server gives an issuer only for a reservation under the AXAPAY code, asking for the
    // barcode by a data request; the last four digits 1234 give 12.34.
    t.unikasaReserve("12345678901234561234", r, console::add);
    assertTrue(r.success);
    assertEquals(new BigDecimal("12.34"), r.amount);
    assertEquals("Slovenská pošta", r.issuer);
    assertNotNull(r.authCode);
    assertTrue(realize().success);
    assertTrue(last(printed).contains("Čiarový kód: 12345678901234561234"));
  }

  @Test void realizeWithMissingItemIsRefused() throws Exception {
    mobile("12345670250");
    mobile("12345670300");
    // Removing the second waiting item from the driver makes realize list one item while the
    // server waits for two. The listed item is among the waiting ones, but not all waiting ones
    // are listed, so the answer is 972.
    var avas = TerminalAxa.class.getDeclaredField("avas");
    avas.setAccessible(true);
    ((List<?>) avas.get(t)).remove(1);
    assertFalse(realize().success);
    assertEquals("972", last(docs).error);
    assertEquals("Potvrdenie AVAS položiek", last(docs).operation);
    assertTrue(last(errors).contains("[972]"), last(errors));
  }
}
