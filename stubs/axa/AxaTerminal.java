/*
 * The payment terminal's stand-in for tests and local runs, not the device. It speaks the
 * terminal's side of the framed protocol that kasa.device.TerminalAxa drives, on a TCP port of this
 * machine, computes every answer from what it was sent and prints one line per frame it gets and
 * sends. Run: java stubs/axa/AxaTerminal.java [port] [terminalId] [axapayCode]
 * (defaults 15000 T0000001 AXAPAY). Tests: new AxaTerminal(0, id, code), start(), getPort(), stop().
 */
package axa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AxaTerminal {

  private static final char STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1C;
  private static final Charset CS = Charset.forName("ISO-8859-2");

  private final int portWanted;
  private final String terminalId;
  private final String axapayCode;
  private ServerSocket server;
  private volatile Socket client;
  private PushbackInputStream in;
  private OutputStream out;
  private Thread thread;

  /** One open session: its last transaction id, last approved payment and waiting items (E FS F). */
  private static class Session {
    int trnx;
    long payB = -1;
    String payF, payCard;
    final List<String> waiting = new ArrayList<>();
  }

  private final Map<String, Session> sessions = new HashMap<>();
  /** Approved payments and refunds since the last A2, and the auth code counter. */
  private int payCount, refundCount, acCounter;
  private long paySum, refundSum;
  /** Application and session id of the frame being answered, repeated in the answers. */
  private String appId = "", sessionId = "";

  public AxaTerminal(int port, String terminalId, String axapayCode) {
    this.portWanted = port;
    this.terminalId = terminalId;
    this.axapayCode = axapayCode;
  }

  public static void main(String[] a) throws Exception {
    var t = new AxaTerminal(a.length > 0 ? Integer.parseInt(a[0]) : 15000,
      a.length > 1 ? a[1] : "T0000001", a.length > 2 ? a[2] : "AXAPAY");
    t.start();
    System.out.println("AXA stand-in, terminal " + t.terminalId + ", port " + t.getPort() + ", AXAPAY code " + t.axapayCode);
    t.thread.join();
  }

  /** Binds the port (0: a free one) and serves one connection at a time on a daemon thread. */
  public void start() throws IOException {
    server = new ServerSocket(portWanted);
    thread = new Thread(this::serve, "AxaTerminal");
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void stop() throws Exception {
    server.close();
    var c = client;
    if (c != null) {
      c.close();
    }
    thread.join(5000);
  }

  private void serve() {
    while (!server.isClosed()) {
      try (var s = server.accept()) {
        client = s;
        in = new PushbackInputStream(s.getInputStream());
        out = s.getOutputStream();
        for (String f; (f = recvFrame(0)) != null; ) {
          handle(f);
        }
      } catch (Exception e) {
        if (!server.isClosed()) {
          System.out.println("AXA connection ended: " + e);
        }
      }
    }
  }

//==============================================================================

  private int read(int ms) throws IOException {
    client.setSoTimeout(ms);
    try {
      return in.read();
    } catch (SocketTimeoutException e) {
      return -1;
    }
  }

  /** The next good frame, ACKed (bad ones get NAK); null at the end of the stream or after ms (0: no limit). */
  private String recvFrame(int ms) throws IOException {
    while (true) {
      int c = read(ms);
      if (c < 0) {
        return null;
      }
      if (c == ACK || c == NAK) {
        continue;
      }
      var b = new ByteArrayOutputStream();
      b.write(c);
      while (c >= 0 && c != ETX) {
        if ((c = read(1000)) >= 0) {
          b.write(c);
        }
      }
      if (c >= 0 && (c = read(1000)) >= 0) {
        b.write(c);
      }
      var f = b.toByteArray();
      var s = new String(f, CS);
      show("get ", s);
      if (c >= 0 && good(f)) {
        out.write(ACK);
        out.flush();
        return s;
      }
      System.out.println("AXA bad frame, NAK");
      out.write(NAK);
      out.flush();
    }
  }

  /** Length, STX, ETX, the 4-digit data length and the XOR CRC over all bytes before it. */
  private static boolean good(byte[] f) {
    int n = f.length, x = 0;
    if (n < 48 || f[0] != STX || f[n - 2] != ETX) {
      return false;
    }
    for (int i = 0; i < n - 1; i++) {
      x ^= f[i];
    }
    var len = new String(f, 42, 4, CS);
    return (byte) x == f[n - 1] && len.matches("\\d{4}") && Integer.parseInt(len) == n - 48;
  }

  /** Its own terminal id first, then the application and session ids it was sent; resent on NAK. */
  private void sendFrame(char cmd, String data) throws IOException {
    var s = STX + "" + cmd + String.format("%-16s%-16s%-8s%04d", terminalId, appId, sessionId, data.length()) + data + ETX;
    var b = Arrays.copyOf(s.getBytes(CS), s.length() + 1);
    for (int i = 0; i < b.length - 1; i++) {
      b[b.length - 1] ^= b[i];
    }
    for (int i = 0; i <= 3; i++) {
      show("send", new String(b, CS));
      out.write(b);
      out.flush();
      int c = read(2000);
      if (c != NAK) {
        if (c >= 0 && c != ACK) {
          in.unread(c);
        }
        return;
      }
    }
  }

  private static void show(String dir, String s) {
    var h = s.length() < 48 ? s : s.charAt(1) + " " + s.substring(2, 18).trim() + "/" + s.substring(18, 34).trim() + "/"
      + s.substring(34, 42).trim() + " " + s.substring(46, s.length() - 2);
    System.out.println("AXA " + dir + " " + h.replace(FS, '|').replace("\n", "\\n").replaceAll("\\p{Cntrl}", "?"));
  }

//==============================================================================

  private void handle(String f) throws Exception {
    appId = f.substring(2, 18).trim();
    var term = f.substring(18, 34).trim();
    sessionId = f.substring(34, 42).trim();
    var d = f.substring(46, f.length() - 2);
    var ss = sessions.get(sessionId);
    char cmd = f.charAt(1);
    if (cmd == 'O') {
      sessions.put(sessionId, new Session());
    } else if (cmd == 'C') {
      sessions.remove(sessionId);
    } else if (cmd == 'P') {
      sendFrame('R', !term.equals(terminalId) ? "992" : ss == null ? "991" : realize(ss, d));
    } else if (cmd == '0') {
      request(ss, term, d);
    }
  }

  private void request(Session ss, String term, String d) throws Exception {
    var head = (d + "       ").substring(0, 7);
    var tx = head.substring(0, 2);
    String r;
    if (!term.equals(terminalId)) {
      r = "992";
    } else if (ss == null) {
      r = "991";
    } else if (!head.substring(2).equals(String.format("%05d", ss.trnx + 1))) {
      r = "994";
    } else {
      ss.trnx++;
      r = switch (tx) {
        case "99" -> "000";
        case "P0", "P1" -> card(ss, head, d);
        case "P2" -> cancel(ss, d);
        case "V0" -> reserve(ss, head, d);
        case "V1" -> ss.waiting.remove(get(d, 'E') + FS + get(d, 'F')) ? "000" + fld('F', get(d, 'F')) : "972";
        case "A1", "A2" -> report(tx);
        case "A3", "A4" -> "000" + fld('P', lines("TEST LINKY " + (tx.equals("A3") ? "AC" : "AVAS"), "Spojenie v poriadku"));
        default -> "998";
      };
    }
    sendFrame('1', head + r);
  }

  /** P0 payment (B, optional C cashback) or P1 refund (B). */
  private String card(Session ss, String head, String d) throws Exception {
    boolean pay = head.startsWith("P0");
    long b = cents(get(d, 'B')), cb = pay ? cents(get(d, 'C')) : 0;
    var op = pay ? "PLATBA KARTOU" : "NÁVRAT NA KARTU";
    var brand = b % 2 == 0 ? "VISA" : "MASTERCARD";
    var pan = String.format("************%04d", b * 7 % 10000);
    var sum = "Suma: " + eur(b) + (cb > 0 ? "\nz toho cashback: " + eur(cb) : "");
    sendFrame('2', head + fld('S', "Vložte kartu"));
    if (b % 100 == 51) {
      return "051" + fld('g', "Transakcia zamietnutá bankou") + fld('P', lines(op, sum, brand + " " + pan, "ZAMIETNUTÉ"));
    }
    boolean signed = pay && b >= 10000;
    if (signed && !ask('3', head, fld('P', lines(op, sum, brand + " " + pan, "Podpis zákazníka:", "", "...................."))
        + fld('S', "Podpis zákazníka súhlasí?\n1- Áno\n2- Nie") + fld('V', "1;2") + fld('T', "30")).equals("1")) {
      return "999" + fld('P', lines(op, sum, brand + " " + pan, "ZRUŠENÉ"));
    }
    var ac = String.format("%06d", ++acCounter);
    if (pay) {
      payCount++;
      paySum += b;
      ss.payB = b;
      ss.payF = ac;
      ss.payCard = brand + " " + pan;
    } else {
      refundCount++;
      refundSum += b;
    }
    var r = lines(op, sum, brand + " " + pan, "AC: " + ac);
    sendFrame('2', head + fld('P', r + "\nKópia pre obchodníka") + fld('x', "1"));
    return "000" + fld('F', ac) + fld('v', brand) + fld('N', pan) + fld('B', "" + b)
      + fld('p', !signed && b >= 2000 ? "1" : "0") + fld('P', r + "\nKópia pre zákazníka");
  }

  /** P2: B and F must be those of the session's last approved payment. */
  private String cancel(Session ss, String d) {
    long b = cents(get(d, 'B'));
    var f = get(d, 'F');
    if (!f.equals(ss.payF) || b != ss.payB) {
      return "012" + fld('g', "Transakcia na zrušenie nenájdená");
    }
    payCount--;
    paySum -= b;
    ss.payF = null;
    return "000" + fld('F', f) + fld('B', "" + b) + fld('P', lines("ZRUŠENIE PLATBY", "Suma: " + eur(b), ss.payCard, "AC: " + f));
  }

  /** V0: the AXAPAY cheque (barcode by a data request), an Abon voucher (99...) or a top-up. */
  private String reserve(Session ss, String head, String d) throws Exception {
    var e = get(d, 'E');
    boolean cheque = e.equals(axapayCode), abon = !cheque && e.startsWith("99");
    var code = cheque ? ask('5', head, fld('D', "B")) : e;
    if (!code.matches("\\d{8,}")) {
      return "014" + fld('g', "Neplatný čiarový kód");
    }
    long b = Long.parseLong(code.substring(code.length() - 4));
    var ac = String.format("%06d", ++acCounter);
    var line = "Čiarový kód: " + code;
    if (abon) {
      var qr = ("0000000000000000" + code + ac).substring(code.length() + 6);
      var mask = "XXXX XXXX XXXX " + qr.substring(12);
      var c = Cipher.getInstance("DESede/ECB/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede"));
      var h = new StringBuilder();
      for (var x : c.doFinal(String.format("%-24s", qr.replaceAll("(\\d{4})(?=\\d)", "$1 ")).getBytes(CS))) {
        h.append(String.format("%02X", x));
      }
      sendFrame('2', head + fld('H', h + ";" + mask));
      line = "Kód: " + mask;
    }
    ss.waiting.add(e + FS + ac);
    var op = cheque ? "ÚHRADA POŠTOVEJ POUKÁŽKY" : abon ? "AIRCASH ABON" : "DOBITIE MOBILU";
    return "000" + fld('F', ac) + fld('B', "" + b) + (cheque ? fld('O', "Slovenská pošta") : "")
      + fld('P', lines(op, "Suma: " + eur(b), "AC: " + ac, line, "Ďakujeme"));
  }

  /** A1 / A2: approved payments and refunds since the last A2; A2 starts a new day. */
  private String report(String tx) {
    var r = "000" + fld('P', lines(tx.equals("A1") ? "PREHĽADOVÁ UZÁVIERKA" : "DENNÁ UZÁVIERKA",
      "Platby: " + payCount + " " + eur(paySum), "Návraty: " + refundCount + " " + eur(refundSum)));
    if (tx.equals("A2")) {
      payCount = refundCount = 0;
      paySum = refundSum = 0;
    }
    return r;
  }

  /** The payment frame: 000 when the listed items are exactly the waiting ones, else 972 / 973. */
  private static String realize(Session ss, String d) {
    var p = d.split(String.valueOf(FS));
    var listed = new ArrayList<String>();
    for (int i = 1; i + 1 < p.length; i++) {
      if (p[i].startsWith("E") && p[i + 1].startsWith("F")) {
        listed.add(p[i].substring(1) + FS + p[++i].substring(1));
      }
    }
    if (!ss.waiting.containsAll(listed)) {
      return "973";
    }
    if (!listed.containsAll(ss.waiting)) {
      return "972";
    }
    ss.waiting.clear();
    return "000";
  }

  /** Sends a value ('3') or data ('5') request; V of the register's answer, "" when none came. */
  private String ask(char kind, String head, String fields) throws IOException {
    sendFrame(kind, head + fields);
    var f = recvFrame(40000);
    return f != null && f.charAt(1) == kind + 1 && f.startsWith(head, 46) ? get(f.substring(46, f.length() - 2), 'V') : "";
  }

//==============================================================================

  private static String get(String d, char k) {
    int i = d.indexOf(FS + "" + k);
    if (i < 0) {
      return "";
    }
    int e = d.indexOf(FS, i + 2);
    return d.substring(i + 2, e < 0 ? d.length() : e);
  }

  private static String fld(char k, String v) {
    return FS + "" + k + v;
  }

  private static long cents(String v) {
    return v.matches("\\d{1,15}") ? Long.parseLong(v) : 0;
  }

  private static String eur(long c) {
    return String.format("%d.%02d EUR", c / 100, c % 100);
  }

  private String lines(String... l) {
    return "Terminál " + terminalId + "\n" + String.join("\n", l);
  }
}
