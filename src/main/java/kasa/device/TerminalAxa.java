/*
 * Drives a card payment terminal over a TCP socket with a framed protocol. Each outgoing frame is
 * STX, a command character, the fixed-width application, terminal and session ids, a 4-digit data
 * length, the data, ETX and an XOR checksum, and the other side answers every frame with ACK or
 * NAK. Each public operation calls start to reset the response fields, opens or reuses a session,
 * builds the data section with initializeDataTransaction, and calls runCmd, which loops over info,
 * value-request and data-request packets until the final response fills the response fields.
 * Results are copied into the caller's result object, receipts are stored and printed through the
 * TerminalHandler, and progress text goes to the console. Successful card payments and AVAS
 * reservations set needRealize and keep the session open, and realize or unrealize later confirms
 * or reverts the collected items with a payment frame.
 */
package kasa.device;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngConversion;
import kasa.library.TngLogFile;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

//##############################################################################

public class TerminalAxa implements Terminal {

  /**
   * NAME is shown by getInfo and inserted into the configuration and connection error messages.
   */
  public static final String NAME = Nat.nox("AXA");
  /**
   * Default for port until setPort is called; it is used by the next connect.
   */
  public static final int DEF_PORT = 15000;

  /**
   * Sent as field W of the communication test during open and reported by getInfo as the protocol
   * version.
   */
  private static final String VERSION = "2.0";

//##############################################################################

  private String host;
  private int port = DEF_PORT;
  /**
   * applicationId and terminalId are written into every outgoing header and must equal the ids
   * echoed in every reply; connect refuses to run while either is null, and each must fit 16
   * characters or addString throws when a frame is built.
   */
  private String applicationId;
  private String terminalId;
  /**
   * Service code sent as field E of the voucher reservation and later stored as that item's
   * barcode; while it is null, canUnikasa reports false and unikasaReserve fails before
   * connecting.
   */
  private String axapayCode;
  /**
   * Read only by open: when true, the log file is opened before initialize. The log calls
   * elsewhere run either way.
   */
  private boolean logging;
  /**
   * Set only after initialize succeeds, and cleared by close.
   */
  private boolean opened;
  /**
   * Set by start for the current operation and cleared by the finish methods, so showOnConsole
   * writes nothing between operations or during initialize, which passes null.
   */
  private Consolable console;
  /**
   * Receives prompts, prints, errors and documents. It is used without a null check, so it must be
   * set before any operation that can report an error, ask the user or print.
   */
  private TerminalHandler handler;

//==============================================================================

  @Override public boolean isOpened() {
    return opened;
  }

  /**
   * Calling close first ends any session left over from a previous open. Any failure, including a
   * terminal error in the communication test, is logged and rethrown, and opened stays false.
   */
  @Override public void open() throws Exception {
    try {
      close();

      if (logging) {
        log.setMaxDataLine(2048);
        log.open("axa");
      }

      initialize();

      opened = true;
    } catch (Throwable e) {
      log.writeError(e);
      throw e;
    }
  }

  /**
   * opened is cleared before endSession, so the close frame is attempted when possible and the
   * socket is released even after a failed open.
   */
  @Override public void close() {
    opened = false;
    endSession();
    log.close();
  }

//==============================================================================

  @Override public String getName() {
    return NAME;
  }

  /**
   * Capability flags tell callers which operations are implemented. Each one returning false
   * matches a method below that only reports the operation as unsupported.
   */
  @Override public boolean canLinkAC() {
    return true;
  }

  @Override public boolean canLinkAVAS() {
    return true;
  }

  @Override public boolean canCashback() {
    return true;
  }

  @Override public boolean canRefundSolo() {
    return true;
  }

  @Override public boolean canPayMeal() {
    return false;
  }

  /**
   * Voucher payment depends only on a configured service code.
   */
  @Override public boolean canUnikasa() {
    return axapayCode != null;
  }

  @Override public boolean canMobile() {
    return true;
  }

  @Override public boolean canMobileSolo() {
    return false;
  }

  @Override public boolean canAbon() {
    return true;
  }

  @Override public boolean canLastTransaction() {
    return false;
  }

  @Override public boolean canActualize() {
    return false;
  }

  @Override public void lastTransaction(
      TerminalResultCmd res,
      Consolable console) {

    // The error goes only to the log and the handler; res is left untouched, so the caller sees no
    // success.
    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

  @Override public void actualize(
      TerminalResultCmd res,
      Consolable console) {

    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

//==============================================================================

  @Override public String getInfo() {
    // Builds one line per setting. A missing service code is shown with a localized "none" word
    // instead of null.
    var r = Nat.x("Model: %1", NAME);
    r += "\n" + Nat.x("Protokol: AXA PRO %1", VERSION);
    r += "\n" + Nat.x("Host: %1", host);
    r += "\n" + Nat.x("Port: %1", port);
    r += "\n" + Nat.x("ID aplikácie: %1", applicationId);
    r += "\n" + Nat.x("ID terminálu: %1", terminalId);
    r += "\n" + Nat.x("Kód služby AXAPAY: %1", axapayCode != null ? axapayCode : Nat.x("žiaden"));
    return r;
  }

  @Override public void reportDX(TerminalResultCmd res, Consolable console) {
    // Reports run through singleCmd in a fresh session and print their document; the daily report
    // is printed even when it fails.
    singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), TXTYP_REPORT_DX, true, res, console);
  }

  @Override public void reportDZ(TerminalResultCmd res, Consolable console) {
    singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), TXTYP_REPORT_DZ, true, res, console);
  }

  @Override public void testLinkAC(TerminalResultCmd res, Consolable console) {
    // Link tests pass false for printing, so their documents are stored but never printed.
    singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), TXTYP_TEST_LINK_AC, false, res, console);
  }

  @Override public void testLinkAVAS(TerminalResultCmd res, Consolable console) {
    singleCmd(Cmd.TEST_AVAS, Nat.nox("Test linky AVAS"), TXTYP_TEST_LINK_AVAS, false, res, console);
  }

//==============================================================================

  /**
   * Frame control bytes: STX opens a frame, and ETX closes its data and is followed by one CRC
   * byte. ACK and NAK are single-byte replies to a frame. ESC is the option sent when the user
   * cancels a question.
   */
  private static final char STX = 0x02;
  private static final char ETX = 0x03;
  private static final char ACK = 0x06;
  private static final char NAK = 0x15;
  private static final char ESC = 0x1B;

  /**
   * Separates the tagged fields of the data section. Each field is FS, one field letter, then its
   * value up to the next FS or ETX.
   */
  private static final char FS = 0x1C;

//                                                Milliseconds to wait for an ACK message after sending a command.
  private static final int RECV_ACK_TIMEOUT = 3000;
//                                                Maximum number of milliseconds to wait for a response.
  private static final int RECV_PACKET_TIMEOUT = 30000;

//                                                Maximum gap in milliseconds between two consecutive bytes sent by the terminal.
  private static final int NEXT_BYTE_TIMEOUT = 64;

  /**
   * Seconds allowed for the latest value request. A later request with T of 0 or no T reuses it.
   * Reset to 0 whenever a session starts or continues.
   */
  private int lastRequestTimeoutSeconds;
  /**
   * One-shot first-byte timeout in milliseconds for the next packet, set from field T of an info
   * packet. recvAnswerPacket resets it to 0 as soon as a first byte arrives.
   */
  private int recvPacketTimeoutCustom;
  /**
   * Last custom timeout in milliseconds, reused when an info packet sends T as 0. No session reset
   * touches it.
   */
  private int recvPacketTimeoutCustomLast;

  /**
   * Null while disconnected; connect creates it and closeSocket releases it.
   */
  private TngSocket socket;
  /**
   * Holds either the frame being sent or the frame being received. recvAnswerAck saves and
   * restores its content so that a NAK can resend the same frame.
   */
  private final TngBytes packet = new TngBytes(256, 256 * 256);
  /**
   * Data section of the next outgoing frame. The operation methods fill it and sendCmd copies it
   * into packet with its length.
   */
  private final TngBytes data = new TngBytes(128, 512);

  private final TngLogFile log = new TngLogFile();

//##############################################################################

  private int responseCode;
  /**
   * Non-null means the terminal answered with an error code. Operations derive their success flag
   * from it, so start has to reset it before every command.
   */
  private String responseError;
  private String responseAuthCode;
  private String responseCardBrand;
  private String responseCustomerId;
  private String responseOperatorId;
  private String responsePinUsed;
  private BigDecimal responseAmount;
  private AbonCode responseAbonCode;
  /**
   * Receipt text collected from the print fields of info and response packets. start clears both,
   * and one command may add to them from several packets.
   */
  private final StringBuilder responseDocumentSeller = new StringBuilder();
  private final StringBuilder responseDocumentCustomer = new StringBuilder();

  /**
   * AVAS items reserved in the current session that wait for confirmation by realize or reversal
   * by unrealize.
   */
  private final ArrayList<Avas> avas = new ArrayList<Avas>();

  /**
   * Set after a successful card payment, refund or AVAS reservation; cleared when a session starts
   * or ends.
   */
  private boolean needRealize;
  /**
   * Auth code of a card payment that was the most recent command. runCmd clears it before every
   * command, so cancelLastTransaction matches only when no other command has run since that
   * payment.
   */
  private String lastCardAuthCodeForCancel;

  /**
   * Random 8-character id written into every header and required in every reply; null means no
   * session is open.
   */
  private String sessionId;
  /**
   * Counter of transactions in the session. It goes into every request and must be echoed by every
   * transaction packet.
   */
  private int transactionId;
  /**
   * TXTYP of the transaction in progress, checked against each packet and repeated in value and
   * data responses.
   */
  private String txtyp;
  /**
   * Time the first byte of the latest packet arrived. Deadlines for user answers are counted from
   * it, not from when the packet was fully read.
   */
  private long timePacketReceived;
  /**
   * Barcode waiting to be sent when the terminal asks for external data. It is consumed once and
   * then set to null.
   */
  private String externalData;
  /**
   * Start of the current operation, used as the date of every document it saves.
   */
  private long timeStarted;

//##############################################################################

  /**
   * Session open and close frames carry an empty data section, only the header.
   */
  private static final char CMD_SESSION_OPEN = 'O';
  private static final char CMD_SESSION_CLOSE = 'C';

  /**
   * Command characters at index 1 of a frame. Requests go out as '0'; the terminal sends response
   * '1', info '2', value request '3' and data request '5'; value and data answers go back as '4'
   * and '6'.
   */
  private static final char CMD_REQUEST = '0';
  private static final char CMD_RESPONSE = '1';
  private static final char CMD_INFO = '2';
  private static final char CMD_VALUE_REQUEST = '3';
  private static final char CMD_VALUE_RESPONSE = '4';
  private static final char CMD_DATA_REQUEST = '5';
  private static final char CMD_DATA_RESPONSE = '6';
  /**
   * A payment frame closes the session's items, and the terminal answers it with a realize frame
   * whose data starts with a result code.
   */
  private static final char CMD_PAYMENT = 'P';
  private static final char CMD_REALIZE = 'R';

//##############################################################################

  /**
   * Field letters looked up after FS in the data section. Matching is case-sensitive, so 'P'
   * (print) and 'p' (PIN used) are different fields.
   */
  private static final char FLD_PRINT = 'P';
  private static final char FLD_PRINT_IMMEDIATE = 'i';
  private static final char FLD_PRINT_SELLER = 'x';
  private static final char FLD_DISPLAY_SHORT = 'S';
  private static final char FLD_DISPLAY_LONG = 'g';
  private static final char FLD_AC = 'F';
  private static final char FLD_CARD_BRAND = 'v';
  private static final char FLD_CUSTOMER_ID = 'N';
  private static final char FLD_OPERATOR_ID = 'O';
  private static final char FLD_AMOUNT = 'B';
  private static final char FLD_PIN_USED = 'p';
  /**
   * Carries the hex ciphertext of the voucher code and the mask text, separated by ';'.
   */
  private static final char FLD_ABON_X = 'H';
  private static final char FLD_REQUEST_TIMEOUT = 'T';
  private static final char FLD_ACTION = 'V';
  private static final char FLD_DATA_REQUEST_DEVICE = 'D';

//##############################################################################

  /**
   * Two-character transaction types placed at the start of each request's data and echoed back in
   * every packet of that transaction.
   */
  private static final String TXTYP_CARD_PAY                 = "P0";
  private static final String TXTYP_CARD_REFUND              = "P1";
  private static final String TXTYP_CARD_REVERT_LAST         = "P2";

  private static final String TXTYP_AVAS_ADD                 = "V0";
  private static final String TXTYP_AVAS_REVERT              = "V1";

  private static final String TXTYP_REPORT_DX                = "A1";
  private static final String TXTYP_REPORT_DZ                = "A2";
  private static final String TXTYP_TEST_LINK_AC             = "A3";
  private static final String TXTYP_TEST_LINK_AVAS           = "A4";

  /**
   * Used only by the communication test during open.
   */
  private static final String TXTYP_TEST                     = "99";

  /**
   * 1 STX + 1 command + 16 application id + 16 terminal id + 8 session id + 4 length = 46, the
   * index where the data section starts.
   */
  private static final int OFFSET_DATA = 46;
  /**
   * Size of a frame with no data: the 46 header bytes plus ETX and the CRC byte.
   */
  private static final int LEN_EMPTY_PACKET = 48;
//                                                           //Transaction Type (TXTYP).
  private static final int LEN_TXTYP = 2;
//                                                           //TRANSACTION IDENTIFIER (TRNXIDN).
//                                                           //It begins in 1 and it increases with each new transaction.
//                                                           //It can not be repeated during a session.
  private static final int LEN_IDTRNX = 5;
  /**
   * Three digits that follow TXTYP and the transaction id in a response packet.
   */
  private static final int LEN_RESPCODE = 3;
  /**
   * Codes of 10 or more are errors, for example the 97x and 99x codes known to
   * getRespcodeErrorText.
   */
  private static final int RESPCODE_ERROR_MIN = 10; //                                  Lower codes mean success.

  /**
   * Response fields start at 46 + 2 + 5 + 3 = 56. Info, value-request and data-request packets
   * have no result code, so their fields start at 53.
   */
  private static final int OFFSET_FIELDS_RESPONSE = OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX + LEN_RESPCODE;
  private static final int OFFSET_FIELDS_INFO = OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX;
  private static final int OFFSET_FIELDS_VALUE_REQUEST = OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX;
  private static final int OFFSET_FIELDS_DATA_REQUEST = OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX;

//##############################################################################

  private void start(String name, Consolable console) {
    // Every operation begins here. It binds the console, stamps the start time used for saved
    // documents, and clears all response fields and receipts so nothing from the previous command
    // leaks into this result.
    this.console = console;

    timeStarted = System.currentTimeMillis();
    log.writeSeparator();
    log.write(name);

    showOnConsole(Nat.x("Odosielanie požiadavky"));

    responseCode = 0;
    responseError = null;
    responseAuthCode = null;
    responseCardBrand = null;
    responseCustomerId = null;
    responseOperatorId = null;
    responsePinUsed = null;
    responseAmount = null;
    responseAbonCode = null;
    responseDocumentSeller.setLength(0);
    responseDocumentCustomer.setLength(0);
  }

  /**
   * The configuration checks come before the socket is created, so a missing setting never opens a
   * connection. A socket failure is wrapped in a message naming the terminal, with the cause kept.
   */
  private void connect() throws Exception {
    log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));

    if (host == null) {
      throw new Exception(Nat.x(
        "Platobný terminál %1 nemá nakonfigurovaný Host",
        NAME));
    }
    if (applicationId == null) {
      throw new Exception(Nat.x(
        "Platobný terminál %1 nemá nakonfigurované ID aplikácie",
        NAME));
    }
    if (terminalId == null) {
      throw new Exception(Nat.x(
        "Platobný terminál %1 nemá nakonfigurované ID terminálu",
        NAME));
    }

    try {
      socket = new TngSocket(host, port, RECV_ACK_TIMEOUT);
    } catch (Throwable e) {
      throw new Exception(Nat.x(
        "Nie je možné vytvoriť spojenie s platobným terminálom %1",
        NAME),
        e);
    }
  }

  /**
   * Runs a whole session: open, the communication test, close. If the test throws, the endSession
   * here is skipped, and the session stays open until close, abortSession or the next
   * startSession.
   */
  private void initialize() throws Exception {
    start(Nat.nox("Inicializácia"), null);

    startSession();
    testCommunication();
    endSession();
  }

//==============================================================================

  private static final class AbonCode {
    /**
     * codeQr holds the 16 decrypted digits, codeUser holds the same digits with their spaces for
     * printing, and codeMask is the receipt text that abonPrintReformat replaces.
     */
    private String codeQr;
    private String codeUser;
    private String codeMask;
  }

//==============================================================================

  public void setHost(String host) {
    // Setters only store values, which take effect at the next connect or operation.
    this.host = TngUtilities.emptyToNull(host);
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = TngUtilities.emptyToNull(applicationId);
  }

  public void setTerminalId(String terminalId) {
    this.terminalId = TngUtilities.emptyToNull(terminalId);
  }

  public void setAxapayCode(String axapayCode) {
    this.axapayCode = TngUtilities.emptyToNull(axapayCode);
  }

  public void setHandler(TerminalHandler handler) {
    this.handler = handler;
  }

  public void setLogging(boolean logging) {
    this.logging = logging;
  }

//##############################################################################

  private String getRespcodeErrorText(int respcode) {
    // Fallback texts for the session-level 99x codes and the AVAS mismatch 97x codes. Any other
    // code returns null, and setResultError then uses a generic text.
    if (respcode == 991) return Nat.x("SESSION nie je otvorená");
    if (respcode == 992) return Nat.x("TERMINAL ID nie je správne");
    if (respcode == 993) return Nat.x("APP ID nie je správne");
    if (respcode == 994) return Nat.x("SESSION ID nie je správne");
    if (respcode == 995) return Nat.x("Práve prebieha spracovanie inej transakcie");
    if (respcode == 998) return Nat.x("Požiadavka zamietnutá");
    if (respcode == 999) return Nat.x("Prerušené používateľom");

    if (respcode == 971) return Nat.x("Niektoré AVAS položky sú navyše alebo chýba platba kartou");
    if (respcode == 972) return Nat.x("Niektoré AVAS položky chýbajú");
    if (respcode == 973) return Nat.x("Nesúlad AVAS položiek");

    return null;
  }

//##############################################################################

  private void initializeDataTransaction(String txtyp) throws Exception {
//                          The type of transaction being requested is set.

    this.txtyp = txtyp;
    // The data section begins with TXTYP and the transaction id; the third card payment in a
    // session gives "P000003", and callers append their FS fields after it. The counter is
    // pre-incremented, so the first id in a session is 1, and a 100000th transaction makes addInt
    // throw.
    data.clear();
    data.add(txtyp);
//                          It begins at 1 and is increased to each new transaction.
//                          It can't be repeated during a session.
    addInt(data, ++transactionId, LEN_IDTRNX);
  }

//==============================================================================

  private void runCmd() throws Exception {
//                          Sends the request and processes the received packets until the response arrives.
    lastCardAuthCodeForCancel = null;
    // Every request goes out as CMD_REQUEST with its data already prepared. recvResponse then
    // drives the exchange up to the terminal's final response packet.
    sendCmdAndRecvAck(CMD_REQUEST);
    recvResponse();
  }

//==============================================================================

  private void sendCmdAndRecvAck(char cmd) throws Exception {
//                          When the command is sent, the next step is to wait for an ACK or NACK
//                          in less than 3 seconds.
//                          If it is NACK, it is repeated a maximum of 3 times.
    sendCmd(cmd);
    // recvAnswerAck resends the frame itself after a NAK, so callers see only success or an
    // exception.
    recvAnswerAck();
  }

//==============================================================================

  private void sendValueResponseAndRecvAck(char option) throws Exception {
    // Answers a value request inside the same transaction. TXTYP and the current id are repeated
    // without incrementing, followed by field V and the chosen key: "P000003", FS, "V1".
    data.clear();
    data.add(txtyp);
    addInt(data, transactionId, LEN_IDTRNX);
    data.add(FS);
    data.add('V');
    data.add(option);

    sendCmdAndRecvAck(CMD_VALUE_RESPONSE);
  }

  /**
   * Same layout as the value response, but field V carries the whole external data string, such as
   * the voucher barcode.
   */
  private void sendDataResponseAndRecvAck(String value) throws Exception {
    data.clear();
    data.add(txtyp);
    addInt(data, transactionId, LEN_IDTRNX);
    data.add(FS);
    data.add('V');
    data.add(value);

    sendCmdAndRecvAck(CMD_DATA_RESPONSE);
  }

//==============================================================================

  private void recvResponse() throws Exception {
    // The final response is evaluated before it is acknowledged, so a response that fails its
    // checks is never ACKed. Intermediate packets are ACKed first and then handled, which may
    // prompt the user or print before the next packet is read. Any other command, such as a
    // realize frame, ends the exchange with an exception.
    while (true) {
      var c = recvAnswerPacket();

      if (c == CMD_RESPONSE) {
        evaluateAnswerResponse();
        sendAck();
        return;
      }

      if (c == CMD_INFO) {
        sendAck();
        evaluateAnswerInfo();
        continue;
      }
      if (c == CMD_VALUE_REQUEST) {
        sendAck();
        evaluateAnswerValueRequest();
        continue;
      }
      if (c == CMD_DATA_REQUEST) {
        sendAck();
        evaluateAnswerDataRequest();
        continue;
      }

      throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
    }
  }

//==============================================================================
//##############################################################################
//==============================================================================

  private void sendCmd(char cmd) throws Exception {
    // Builds the whole frame in packet from data. The CRC covers every byte from STX through ETX
    // and is appended last. With 7 data bytes the length field is "0007" and the frame is 46 + 7 +
    // 2 = 55 bytes.
    packet.clear();
    packet.add(STX);
    packet.add(cmd);
    addString(packet, applicationId, 16);
    addString(packet, terminalId, 16);
    addString(packet, sessionId, 8);
    addInt(packet, data.length(), 4);
    packet.add(data);
    packet.add(ETX);
    packet.add(calcCrc(packet, packet.length()));
    sendPacket();
  }

  /**
   * The frame is logged before sending, so a failed send is still on record. Any socket error is
   * rethrown as a transmission error with the cause kept.
   */
  private void sendPacket() throws Exception {
    log.writeDataSend(packet);

    try {
      socket.sendAndFlush(packet);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
    }
  }

  private void sendAck() throws Exception {
    try {
      log.writeDataSend(ACK);
      socket.sendAndFlush(ACK);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu"), e);
    }
  }

//==============================================================================

  private void addString(TngBytes buffer, String str, int size) throws Exception {
    // Left-aligns str and pads it with spaces to exactly size characters: "T1" in 8 gives "T1"
    // followed by six spaces. A longer string throws instead of being cut.
    int n = size - str.length();

    if (n < 0) {
      throw new Exception(Nat.x("Reťazec %1 je dlhší ako %2 znakov", str, size));
    }

    buffer.add(str);
    for (int i = 0; i < n; i++) {
      buffer.add(' ');
    }
  }

  /**
   * Right-aligns the decimal value with leading zeros: 42 in 5 gives "00042". A value with more
   * digits than size throws.
   */
  private void addInt(TngBytes buffer, int value, int size) throws Exception {
    var str = Integer.toString(value);

    int n = size - str.length();

    if (n < 0) {
      throw new Exception(Nat.x("Číslo %1 je dlhšie ako %2 znakov", str, size));
    }

    for (int i = 0; i < n; i++) {
      buffer.add('0');
    }

    buffer.add(str);
  }

//==============================================================================

  private void recvAnswerAck() throws Exception {
    // saveData keeps the sent frame because packet is reused for the reply byte; after a NAK the
    // frame is restored and sent again. The counter rises before the check, so three NAKs cause
    // three resends and the fourth throws. Any other byte drains the remaining input for the log
    // and throws, and the finally block logs whatever reply bytes were read.
    try {
//                          If it is NACK, it is repeated a maximum of 3 times.
      packet.saveData();
      int repeat = 0;
      while (true) {
        packet.clear();
        var c = readCharToPacket(RECV_ACK_TIMEOUT);

        if (c == ACK) {
          return;
        }
        if (c != NAK) {
          readAllDataSafe();
          throw new Exception(Nat.x(
          "Prijatá neočakávaná odpoveď, očakávalo sa ACK alebo NAK"));
        }
        if (++repeat > 3) {
          throw new Exception(Nat.x("Presiahnutý maximálny počet opakovaní"));
        }
        log.writeDataRecv(packet);
        packet.restoreData();
        sendPacket();
      }
    } finally {
      log.writeDataRecv(packet);
    }
  }

  private char recvAnswerPacket() throws Exception {
//                          The first byte may take long, the following bytes must come quickly.
    try {
      // The first byte waits the custom info timeout or 30 s, and the custom value is used only
      // once. An ACK or NAK where a frame should start is rejected. Further bytes must come within
      // 64 ms each up to ETX and the CRC byte, and checkAnswer validates the frame before its
      // command character at index 1 is returned.
      packet.clear();
      final var firstByteTimeout = recvPacketTimeoutCustom > 0 ? recvPacketTimeoutCustom : RECV_PACKET_TIMEOUT;
      var c = readCharToPacket(firstByteTimeout);
      recvPacketTimeoutCustom = 0;
      timePacketReceived = System.currentTimeMillis();
      if (c == ACK || c == NAK) {
        throw new Exception(Nat.x(
          "Prijatá neočakávaná odpoveď, očakávala sa správa"));
      }
      do {
        c = readCharToPacket(NEXT_BYTE_TIMEOUT);
      } while (c != ETX);
//                          The CRC byte follows ETX.
      readCharToPacket(NEXT_BYTE_TIMEOUT);

      checkAnswer();

      return packet.charAt(1);
    } finally {
      log.writeDataRecv(packet);
    }
  }

  /**
   * Checks run in this order: minimum length 48, the XOR CRC over all bytes before the last, STX
   * first, ETX before the CRC, then the trimmed terminal id at 2, application id at 18 and session
   * id at 34, and last the 4-digit length at 42. A length of "0010" requires a 58-byte frame.
   */
  private void checkAnswer() throws Exception {
    final var packetLength = packet.length();

    if (packetLength < LEN_EMPTY_PACKET) {
      throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
    }

    final var crc1 = packet.charAt(packetLength - 1);
    final var crc2 = calcCrc(packet, packetLength - 1);
    if (crc1 != crc2) {
      throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));
    }

    if (packet.charAt(0) != STX) {
      throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
    }

    if (packet.charAt(packetLength - 2) != ETX) {
      throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));
    }

    var h = getPacketStr("TERMINAL ID", 2, 16);
    if (!h.equals(terminalId)) {
      throw new Exception(Nat.x("Prijatá odpoveď je z TERMINAL ID %1, požaduje sa ID %2", h, terminalId));
    }

    h = getPacketStr("APP ID", 18, 16);
    if (!h.equals(applicationId)) {
      throw new Exception(Nat.x("Prijatá odpoveď je pre APP ID %1, požaduje sa ID %2", h, applicationId));
    }

    h = getPacketStr("SESSION ID", 34, 8);
    if (!h.equals(sessionId)) {
      throw new Exception(Nat.x("Prijatá odpoveď je pre SESSION ID %1, požaduje sa ID %2", h, sessionId));
    }

    int datalen = getPacketInt("DATA LENGTH", 42, 4);
    if (datalen + LEN_EMPTY_PACKET != packetLength) {
      throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
    }
  }

  /**
   * Applies to every transaction packet except the realize frame. TXTYP and the id right after the
   * header must be those of the request in progress, so a late packet from an earlier transaction
   * is rejected.
   */
  private void checkAnswerTransaction() throws Exception {
    var h = getPacketStr("TXTYP", OFFSET_DATA, LEN_TXTYP);
    if (!h.equals(txtyp)) {
      throw new Exception(Nat.x("Prijatá odpoveď je pre TXTYP %1, požaduje sa TXTYP %2", h, txtyp));
    }

    int t = getPacketInt("TRANSACTION ID", OFFSET_DATA + LEN_TXTYP, LEN_IDTRNX);
    if (t != transactionId) {
      throw new Exception(Nat.x("Prijatá odpoveď je pre TRANSACTION ID %1, požaduje sa ID %2", t, transactionId));
    }
  }

//==============================================================================

  private void evaluateAnswerResponse() throws Exception {
//                          Response packet: document to store, display texts and the result code.

    checkAnswerTransaction();

    // A print field is accepted only as a stored receipt; an immediate-print flag here throws.
    // Field x equal to 1 sends the text to the seller receipt, and any other value or no x sends
    // it to the customer receipt. The long display text becomes the error text when the code
    // signals an error; otherwise it is shown and the result fields are read.
    var offsetFields = OFFSET_FIELDS_RESPONSE;

    var h = getAnswerFieldText(FLD_PRINT, offsetFields);
    if (h != null) {
      var immediate = getAnswerFieldInt(FLD_PRINT_IMMEDIATE, offsetFields, 0);
      if (immediate != 0) {
        throw new Exception(Nat.x("Prijatá odpoveď obsahuje neočakávanú okamžitú tlač"));
      }
      var seller = getAnswerFieldInt(FLD_PRINT_SELLER, offsetFields, 0) == 1;
      resolveDocument(h, seller);
    }

    displayMessage(getAnswerFieldText(FLD_DISPLAY_SHORT, offsetFields), true);

    var g = getAnswerFieldText(FLD_DISPLAY_LONG, offsetFields);

    // RESPCODE sits at offset 53, right after TXTYP and the transaction id: "000" is success and
    // "995" is an error.
    responseCode = getPacketInt("RESPCODE", OFFSET_DATA + LEN_TXTYP + LEN_IDTRNX, LEN_RESPCODE);

    if (responseCode >= RESPCODE_ERROR_MIN) {
      setResultError(g);
    } else {
      displayMessage(g, true);
      setResultData(offsetFields);
    }
  }

  /**
   * The realize frame's data starts with a 3-digit result code at offset 46 and has no TXTYP or
   * transaction id, so checkAnswerTransaction is not used. Unlike a normal response, any non-zero
   * code counts as an error here.
   */
  private void evaluateAnswerRealize() throws Exception {
    responseCode = getPacketInt("RESPCODE", OFFSET_DATA, LEN_RESPCODE);

    if (responseCode != 0) {
      setResultError(null);
      return;
    }
    log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
  }

  /**
   * Reads the optional result fields, each null when absent or empty. The amount comes in
   * hundredths, so B "1250" becomes 12.50. Only the operator id is trimmed.
   */
  private void setResultData(int offsetFields) throws Exception {
    log.write(Nat.nox("Operácia úspešná: RESPCODE=%1", responseCode));
    responseAuthCode = getAnswerFieldStr(FLD_AC, offsetFields);
    responseCardBrand = getAnswerFieldText(FLD_CARD_BRAND, offsetFields);
    responseCustomerId = getAnswerFieldText(FLD_CUSTOMER_ID, offsetFields);
    responseOperatorId = getAnswerFieldText(FLD_OPERATOR_ID, offsetFields);
    responseAmount = getAnswerFieldNum2Decimals(FLD_AMOUNT, offsetFields);
    responsePinUsed = getAnswerFieldStr(FLD_PIN_USED, offsetFields);

    if (responseOperatorId != null) {
      responseOperatorId = responseOperatorId.trim();
    }
  }

  /**
   * Text priority is the terminal's long display text, then the known text for the code, then a
   * generic unknown-error text. The result is formatted as "[code] text", for example "[998]"
   * followed by the text for 998.
   */
  private void setResultError(String text) {
    if (text == null) {
      text = getRespcodeErrorText(responseCode);
    }
    if (text == null) {
      text = Nat.x("Popis chyby nie je známy");
    }

    responseError = Nat.nox("[%1] %2", responseCode, text);

    log.writeError(responseError);
    showOnConsole(Nat.x("Chyba: %1", responseError));
  }

//==============================================================================

  private void evaluateAnswerInfo() throws Exception {
//                          Information packet: Aircash Abon code, timeout of the next packet,
//                          document to store and text to display.

    checkAnswerTransaction();

    // Field H decodes the voucher code for later printing. Field T sets the first-byte wait of the
    // next packet: T 45 gives 45000 ms, T 0 reuses the last custom value, and no T changes
    // nothing. If no positive T has been seen yet, a T of 0 leaves the value at 0 and the default
    // 30 s applies.
    var offsetFields = OFFSET_FIELDS_INFO;

    var h = getAnswerFieldStr(FLD_ABON_X, offsetFields);
    if (h != null) {
      responseAbonCode = abonAnalyseFieldH(h);
    }

    int timeout = getAnswerFieldInt(FLD_REQUEST_TIMEOUT, offsetFields, -1);
    if (timeout >= 0) {
      recvPacketTimeoutCustom = timeout > 0 ? timeout * 1000 : recvPacketTimeoutCustomLast;
      recvPacketTimeoutCustomLast = recvPacketTimeoutCustom;
      log.write(Nat.nox("Ďalší paket príde do %1 sekúnd", recvPacketTimeoutCustom / 1000));
    }

    // Print text in an info packet is stored like a response receipt, and immediate printing is
    // refused here as well.
    h = getAnswerFieldText(FLD_PRINT, offsetFields);
    if (h != null) {
      var immediate = getAnswerFieldInt(FLD_PRINT_IMMEDIATE, offsetFields, 0);
      if (immediate != 0) {
        throw new Exception(Nat.x("Terminál zaslal neočakávanú okamžitú tlač"));
      }
      var seller = getAnswerFieldInt(FLD_PRINT_SELLER, offsetFields, 0) == 1;
      resolveDocument(h, seller);
    }

    displayMessage(getAnswerFieldText(FLD_DISPLAY_SHORT, offsetFields), true);
  }

//==============================================================================

  private void evaluateAnswerValueRequest() throws Exception {
//                          The terminal asks the user to choose one of the offered options.
//                          The answer is expected within the time in field T,
//                          otherwise within the last used time or 30 seconds.

    checkAnswerTransaction();

    // Timeout precedence is T from this packet, then the last request timeout, then 30 s. T 20
    // with a first byte at time t gives a deadline of t + 20000 ms. Print text in this packet is
    // printed immediately, before the question is shown. The short display text holds the question
    // followed by one line per option, and V lists the option keys.
    var offsetFields = OFFSET_FIELDS_VALUE_REQUEST;

    int timeout = getAnswerFieldInt(FLD_REQUEST_TIMEOUT, offsetFields, 0);
    if (timeout == 0) {
      timeout = lastRequestTimeoutSeconds;
    }
    if (timeout == 0) {
      timeout = 30;
    }
    lastRequestTimeoutSeconds = timeout;
    log.write(Nat.nox("Odpoveď sa očakáva do %1 sekúnd", timeout));

    final long timeEnds = timePacketReceived + timeout * 1000;

    var h = getAnswerFieldText(FLD_PRINT, offsetFields);
    if (h != null) {
      hookPrintImmediate(h, timeEnds);
    }

    h = getAnswerFieldText(FLD_DISPLAY_SHORT, offsetFields);
    if (h == null) {
      throw new Exception(Nat.x("Terminál zaslal otázku bez textu"));
    }

    var v = getAnswerFieldText(FLD_ACTION, offsetFields);
    if (v == null) {
      throw new Exception(Nat.x("Terminál zaslal otázku bez možnosti voľby"));
    }

    var a = showAsk(h, v, timeEnds);

    sendValueResponseAndRecvAck(a);
  }

//==============================================================================

  private void evaluateAnswerDataRequest() throws Exception {
//                          The terminal asks for external data; only the barcode (device B) is supported.

    checkAnswerTransaction();

    // Only device B is served, and only once per armed externalData; the value is cleared before
    // sending, so a second request in the same command throws. A non-zero T is only remembered for
    // later value requests; no deadline applies here.
    var offsetFields = OFFSET_FIELDS_DATA_REQUEST;

    int timeout = getAnswerFieldInt(FLD_REQUEST_TIMEOUT, offsetFields, 0);
    if (timeout != 0) {
      lastRequestTimeoutSeconds = timeout;
      log.write(Nat.nox("Odpoveď sa očakáva do %1 sekúnd", timeout));
    }

    var device = getAnswerFieldStr(FLD_DATA_REQUEST_DEVICE, offsetFields);

    if (!"B".equals(device)) {
      throw new Exception(Nat.x("Terminál zaslal žiadosť o neznáme externé dáta"));
    }

    if (externalData == null) {
      throw new Exception(Nat.x("Terminál zaslal neočakávanú žiadosť o externé dáta"));
    }

    var barcode = externalData;
    externalData = null;

    sendDataResponseAndRecvAck(barcode);
  }

//==============================================================================
//##############################################################################
//==============================================================================

  private char showAsk(String message, String keysDelimited, long timeEnds) throws Exception {
    // keysDelimited lists keys separated by ';', so "1;2" gives keys "12". The message becomes one
    // trimmed line per text line. The last keys.length() lines are options, and all earlier lines
    // are joined with spaces into the question. Lines "Continue?", "1- Yes", "2- No" give the
    // question "Continue?" and the options "Yes" and "No". At least one question line is required.
    var keys = "";
    for (int i = 0; i < keysDelimited.length(); i++) {
      if (keysDelimited.charAt(i) != ';') {
        keys += keysDelimited.charAt(i);
      }
    }

    var text = displayMessage(message, false);
    var lines = TngUtilities.strTokenizeOrNull(text, '\n');

    int questionLines = lines.length - keys.length();
    if (questionLines < 1) {
      throw new Exception(Nat.x("Terminál zaslal otázku s chybným počtom volieb"));
    }

    var buff = new StringBuilder();
    for (int i = 0; i < questionLines; i++) {
      if (i != 0) {
        buff.append(' ');
      }
      buff.append(lines[i]);
    }

    var question = buff.toString();
    log.write(question);

    var options = new String[keys.length()];
    for (int i = 0; i < keys.length(); i++) {
      var line = consolidateOption(lines[questionLines + i], keys.charAt(i));
      if (line == null) {
        throw new Exception(Nat.x("Terminál zaslal otázku s chybnou voľbou"));
      }
      options[i] = line;
      log.write("<" + keys.charAt(i) + "> " + line);
    }

    // hookAsk already maps a 0 answer to ESC, so the value logged and returned is the chosen key
    // or ESC.
    final var key = hookAsk(question, options, keys, timeEnds);
    var h = Nat.x("Zvolená voľba: %1", key != 0 ? key : "<ESC>");

    log.write(h);
    showOnConsole(h);

    return key != 0 ? key : ESC;
  }

  /**
   * An option line must be the key, a dash and a label, at least 3 characters in all. "2-No" with
   * key '2' gives "No" after trimming, while "2 No" or a line for another key gives null, and
   * showAsk then throws.
   */
  private String consolidateOption(String option, char key) {
    if (option.length() < 3) {
      return null;
    }
    if (option.charAt(0) != key) {
      return null;
    }
    if (option.charAt(1) != '-') {
      return null;
    }
    return option.substring(2).trim();
  }

//##############################################################################

  private String getPacketStr(String name, int offset, int size) throws Exception {
    // Fixed-position header and transaction values are read by offset and trimmed, so space
    // padding doesn't affect comparisons. A frame too short to hold the value throws, naming the
    // item.
    if (packet.length() < offset + size) {
      throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1", name));
    }

    return packet.substring(offset, offset + size).trim();
  }

  /**
   * Any result below 0, including the -1 passed to strToInt as its default, is rejected with the
   * item name and the raw text.
   */
  private int getPacketInt(String name, int offset, int size) throws Exception {
    var h = getPacketStr(name, offset, size);
    int v = TngUtilities.strToInt(h, -1);

    if (v < 0) {
      throw new Exception(Nat.x("Prijatá odpoveď má v položke %1 chybné číslo %2", name, h));
    }

    return v;
  }

  /**
   * Scans from offset up to the ETX at length - 2 for FS followed by the field letter, then takes
   * everything up to the next FS or ETX. A missing or empty field gives null. If the data ends
   * with FS, 'B', "1250", FS, 'F', "A1B2", then B gives "1250" and F gives "A1B2". Only the first
   * occurrence of a letter is found.
   */
  private String getAnswerFieldStr(char field, int offset) throws Exception {
    int s = offset;
    int count = packet.length() - 2;

    while (s < count && (packet.charAt(s) != FS || packet.charAt(s + 1) != field)) {
      s++;
    }
    if (s >= count) {
      return null;
    }
    s += 2;

    int e = s;
    while (e < count && packet.charAt(e) != FS) {
      e++;
    }
    if (s == e) {
      return null;
    }

    return packet.substring(s, e);
  }

  /**
   * Decodes the field as ISO 8859-2 text. It is used for anything displayed or printed, while
   * codes and numbers use the raw form.
   */
  private String getAnswerFieldText(char field, int offset) throws Exception {
    return TngConversion.iso8859_2ToUnicode(getAnswerFieldStr(field, offset));
  }

//                          Returns def when the field is missing.
  private int getAnswerFieldInt(char field, int offset, int def) throws Exception {
    // A field that is present but not a non-negative number throws instead of falling back to def.
    String h = getAnswerFieldStr(field, offset);
    if (h == null) {
      return def;
    }

    int v = TngUtilities.strToInt(h, -1);

    if (v < 0) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
    }

    return v;
  }

  /**
   * Amounts travel as whole hundredths, and movePointLeft(2) turns "1250" into 12.50 and "5" into
   * 0.05.
   */
  private BigDecimal getAnswerFieldNum2Decimals(char field, int offset) throws Exception {
    String h = getAnswerFieldStr(field, offset);
    if (h == null) {
      return null;
    }
    try {
      return new BigDecimal(h).movePointLeft(2);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2", field, h));
    }
  }

  /**
   * XOR of the first length bytes; 0x02, 0x41, 0x03 give 0x40. For received frames, length leaves
   * out the CRC byte itself.
   */
  private char calcCrc(TngBytes buffer, int length) {
    char crc = 0;

    for (int i = 0; i < length; i++) {
      crc ^= buffer.charAt(i);
    }

    return crc;
  }

  /**
   * Appends the next byte to packet and returns it. A timeout is reported as the terminal not
   * responding, and any other failure as a read error.
   */
  private char readCharToPacket(int timeout) throws Exception {
    try {
      return socket.recvChar(packet, timeout);
    } catch (SocketTimeoutException e) {
      throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", NAME), e);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    }
  }

  /**
   * Drops bytes left on the connection from an earlier exchange, so the next reply starts on a
   * clean stream; anything drained is logged. Unlike readAllDataSafe, a read error is rethrown.
   */
  private void purgeInputStream() throws Exception {
    try {
      packet.clear();
//                          Wait 64 ms for receiving data.
      socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1", NAME), e);
    } finally {
      if (packet.length() > 0) {
        log.write(Nat.nox("Vyčítanie nadbytočných dát"));
        log.writeDataRecv(packet);
      }
    }
  }

  /**
   * Only gathers the rest of an unexpected reply into packet for the log. Errors are swallowed
   * because the caller throws its own exception right after.
   */
  private void readAllDataSafe() {
    try {
//                          Wait 64 ms for receiving data.
      socket.recvAllToTimeout(packet, NEXT_BYTE_TIMEOUT);
    } catch (Throwable e) {
      // ignored
    }
  }

  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
    // Uses the same decimal count as both minimum and maximum.
    return fixDecimals(name, num, decimals, decimals);
  }

  private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecimals) throws Exception {
    // Rejects null, lets shrinkDecimals adjust the scale toward minDecimals, then rejects any
    // scale still above maxDecimals. With 2 and 2, an amount that still has 3 decimals after
    // shrinking throws instead of being rounded.
    if (num == null) {
      throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    }

    num = TngUtilities.shrinkDecimals(num, minDecimals);
    if (num.scale() > maxDecimals) {
      throw new Exception(Nat.x(
        "Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3",
        num, name, maxDecimals));
    }

    return num;
  }

//==============================================================================

  private String displayMessage(String message, boolean joinlines) {
    // Trims each line and drops empty ones. With joinlines, a line not starting with an uppercase
    // letter continues the previous one after a space: "Insert" and "card" give "Insert card",
    // while "Card OK" and "Remove card" stay on two lines. Without joinlines the lines stay
    // separate for showAsk. One exact printing notice is suppressed and one unaccented word is
    // replaced by its accented form.
    if (message == null) {
      return null;
    }

    if (message.equals(Nat.nox("Tlačím"))) {
      return null;
    }

    if (message.equals(Nat.nox("Prijate."))) {
      message = Nat.nox("Prijaté");
    }

    var buff = new StringBuilder();
    var lines = TngUtilities.strTokenizeOrNull(message, '\n');
    for (int i = 0; i < lines.length; i++) {
      var h = lines[i].trim();
      if (!h.isEmpty()) {
        if (buff.length() != 0) {
          buff.append(joinlines && !Character.isUpperCase(h.charAt(0)) ? ' ' : '\n');
        }
        buff.append(h);
      }
    }

    var text = buff.toString();
    showOnConsole(text);
    return text;
  }

  private void showOnConsole(String text) {
    if (console != null) {
      console.addText(text);
    }
  }

//==============================================================================

  private void hookPrintImmediate(String message, long timeEnds) throws Exception {
    // Prints a cleaned copy through the handler with the deadline. A print that returns after the
    // deadline fails the transaction even though the print itself succeeded.
    showOnConsole(Nat.x("Tlač dokladu pre overenie podpisu"));

    log.write(Nat.nox("Okamžitá tlač"));
    var reformatted = new StringBuilder();
    reformatDocument(message, reformatted);

    handler.doPrintImmediate(reformatted.toString(), timeEnds);

    log.write(Nat.nox("Okamžitá tlač prebehla úspešne"));

    if (System.currentTimeMillis() > timeEnds) {
      throw new Exception(Nat.x("Tlačenie presiahlo stanovený čas"));
    }
  }

  /**
   * A handler answer of 0 means cancel and is mapped to ESC. An answer given after the deadline
   * throws instead of being sent to the terminal.
   */
  private char hookAsk(String question, String[] options, String keys, long timeEnds) throws Exception {
    var c = handler.doAsk(question, options, keys, timeEnds);
    if (c == 0) {
      c = ESC;
    }

    if (System.currentTimeMillis() > timeEnds) {
      throw new Exception(Nat.x("Výber voľby presiahol stanovený čas"));
    }

    return c;
  }

  /**
   * Operations catch their exceptions and report them here, both to the log and to the handler's
   * error display, instead of throwing to the caller.
   */
  private void logAndShowError(Throwable e) {
    log.writeError(e);
    handler.doError(e);
  }

  /**
   * Appends the text to the seller or customer receipt. Several print fields in one command
   * accumulate, separated by new lines.
   */
  private void resolveDocument(String message, boolean seller) {
    if (seller) {
      reformatDocument(message, responseDocumentSeller);
    } else {
      reformatDocument(message, responseDocumentCustomer);
    }
  }

  /**
   * Each line loses any run of the four 4-character prefixes, so "#$13#$99Total" becomes "Total",
   * and every character below space, such as CR or tab, is dropped. A new line is added before
   * each line whenever addTo is not empty, so a second document continues the first.
   */
  private void reformatDocument(String document, StringBuilder addTo) {
//                          Removes the #$13, #$14, #$15 and #$99 line prefixes and control characters.
    document = document.trim();
    var lines = TngUtilities.strTokenizeOrNull(document, '\n');
    if (lines == null) {
      return;
    }
    for (int i = 0; i < lines.length; i++) {
      var h = lines[i];
      while (
          h.startsWith("#$13") ||
          h.startsWith("#$14") ||
          h.startsWith("#$15") ||
          h.startsWith("#$99")) {
        h = h.substring("#$13".length());
      }

      if (addTo.length() != 0) {
        addTo.append('\n');
      }

      for (int j = 0; j < h.length(); j++) {
        var c = h.charAt(j);
        if (c >= ' ') {
          addTo.append(c);
        }
      }
    }
  }

  /**
   * Reused buffer for the realize summary document.
   */
  private final StringBuilder realizedDocument = new StringBuilder();

  /**
   * Stores a seller-side summary of the realize attempt: success or failure with its text, one
   * line per item with its auth code, and the count. Nothing is stored when there are no items,
   * and storing errors are only logged so they can't change the realize result.
   */
  private void saveDocumentRealizedAvas(int errorCode, String errorText) {
    if (avas.isEmpty()) {
      return;
    }

    try {
      realizedDocument.setLength(0);

      if (errorCode == 0) {
        realizedDocument.append(Nat.x("Úspešné potvrdenie AVAS položiek"));
      } else {
        realizedDocument.append(Nat.x("Neúspešné potvrdenie AVAS položiek"));
        realizedDocument.append('\n');
        realizedDocument.append(errorText);
      }

      for (int i = 0; i < avas.size(); i++) {
        var a = avas.get(i);
        realizedDocument.append('\n');
        realizedDocument.append(Nat.x("%1. položka, AC: %2", i + 1, a.authCode));
      }

      realizedDocument.append('\n');
      realizedDocument.append(Nat.x("Počet položiek: %1", avas.size()));

      saveDocument(realizedDocument.toString(), Cmd.REALIZE, null, timeStarted, errorCode, true);
    } catch (Throwable e) {
      log.writeError(e);
    }
  }

  private void saveDocumentsResponsed(Cmd cmd) {
    // responseCode is stored with the documents only when the terminal reported an error; an
    // exception without a terminal error stores 0. Saving failures are logged, not thrown.
    try {
      final var errorCode = responseError == null ? 0 : responseCode;
      saveDocuments(
        responseDocumentSeller.toString(), responseDocumentCustomer.toString(), cmd, responseAuthCode, timeStarted, errorCode);
    } catch (Throwable e) {
      log.writeError(e);
    }
  }

  private void saveDocuments(
      String documentSeller, String documentCustomer, Cmd cmd, String authCode, long started, int errorCode) throws Exception {

    // Empty receipts are skipped, so a command that produced only one kind stores one document.
    if (!documentSeller.isEmpty()) {
      saveDocument(documentSeller, cmd, authCode, started, errorCode, true);
    }

    if (!documentCustomer.isEmpty()) {
      saveDocument(documentCustomer, cmd, authCode, started, errorCode, false);
    }
  }

  private void saveDocument(
      String body, Cmd cmd, String authCode, long started, int errorCode, boolean seller) throws Exception {

    // The auth code is cut to 10 characters, and the error is stored as text only when non-zero.
    // The date is the operation's start time, not the time of saving.
    try {
      var document = new TerminalDocument();
      document.datetime = new Date(started);
      document.operation = cmd.title;
      document.body = body;
      document.seller = seller;
      document.ac = TngUtilities.strTruncate(authCode, 10);
      document.error = errorCode == 0 ? null : Integer.toString(errorCode);

      handler.saveDocument(document);
    } catch (Throwable e) {
      throw new Exception(Nat.x("Chyba pri ukladaní potvrdenky"), e);
    }
  }

//##############################################################################

  private void startOrContinueSession() throws Exception {
    // A session left open by an earlier payment or reservation is reused with its id and
    // transaction counter; otherwise a new one is opened.
    if (sessionId == null) {
      startSession();
    } else {
      continueSession();
    }
  }

  private void startSession() throws Exception {
    // abortSession first closes any leftover session and socket. The new session gets a random
    // 8-character id and the counter restarts, so the first request gets id 1. Collected AVAS
    // items and the realize flag are discarded. Stale input is purged before the open frame, whose
    // data section is empty.
    abortSession();

    connect();

    lastRequestTimeoutSeconds = 0;
    recvPacketTimeoutCustom = 0;
    data.clear();
    externalData = null;
    transactionId = 0;   //It begins in 1 and it increases with each new transaction.
    sessionId = TngUtilities.randomString(8);
    needRealize = false;
    lastCardAuthCodeForCancel = null;
    avas.clear();

    log.write(Nat.nox("Otvorenie SESSION %1", sessionId));

    purgeInputStream();

    sendCmdAndRecvAck(CMD_SESSION_OPEN);
  }

  private void continueSession() throws Exception {
    // Keeps the session id, transaction counter and AVAS items, and clears only per-command state.
    // A missing or failed socket is replaced by a new connection under the same session id, and
    // stale input is then purged.
    lastRequestTimeoutSeconds = 0;
    recvPacketTimeoutCustom = 0;
    data.clear();
    externalData = null;

    log.write(Nat.nox("Pokračovanie v SESSION %1", sessionId));

    if (sessionId == null) {
      throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
    }
    if (socket == null || socket.isErrorRW()) {
      log.write(Nat.nox("Obnovenie spojenia"));
      closeSocket();
      connect();
    }

    purgeInputStream();
  }

  private void testCommunication() throws Exception {
    // Sends TXTYP 99 with field W carrying VERSION. runCmd doesn't throw on a terminal error, so
    // the error is turned into an exception here and responseError is cleared.
    log.write(Nat.nox("Test komunikácie"));

    initializeDataTransaction(TXTYP_TEST);
    data.add(FS);
    data.add('W');
    data.add(VERSION);

    runCmd();

    if (responseError != null) {
      var h = responseError;
      responseError = null;
      throw new Exception(h);
    }
  }

  private void sendPaymentAndRecvRealizeNone() throws Exception {
//                          Payment message without any AVAS items; the terminal answers with a realize packet.
    data.clear();
    addInt(data, 0, LEN_RESPCODE);
    data.add(FS);
    data.add('X');
    data.add('0');

    sendCmdAndRecvAck(CMD_PAYMENT);

    recvAnswerPacket();
    sendAck();
  }

  private void sendRemoveAvas(String avasCode, String authCode) throws Exception {
    // Reverts one item in a new transaction, identified by its E code and F auth code. The outcome
    // is left in responseError for the caller.
    initializeDataTransaction(TXTYP_AVAS_REVERT);
    data.add(FS);
    data.add('E');
    data.add(avasCode);
    data.add(FS);
    data.add('F');
    data.add(authCode);
    runCmd();
  }

//==============================================================================

  private void addAvas(Cmd cmd, String barcode) {
    // Snapshots the current response (auth code, receipts, voucher code) because start clears
    // those fields for the next command.
    var a = new Avas();
    a.cmd = cmd;
    a.started = timeStarted;
    a.barcode = barcode;
    a.authCode = responseAuthCode;
    a.documentSeller = responseDocumentSeller.toString();
    a.documentCustomer = responseDocumentCustomer.toString();
    a.abonCode = responseAbonCode;
    avas.add(a);
  }

  private Avas findAvas(String barcode, String authCode) {
    // Both barcode and auth code must match. For voucher items the stored barcode is axapayCode,
    // not the voucher barcode.
    for (int i = 0; i < avas.size(); i++) {
      var a = avas.get(i);
      if (barcode.equals(a.barcode) && authCode.equals(a.authCode)) {
        return a;
      }
    }
    return null;
  }

  @Override public void saveDocumentsAvas() throws Exception {
    // Stores every collected item's receipts again with error 0. Realize and unrealize clear the
    // list, so after them nothing is stored.
    for (int i = 0; i < avas.size(); i++) {
      var a = avas.get(i);
      saveDocuments(a.documentSeller, a.documentCustomer, a.cmd, a.authCode, a.started, 0);
    }
  }

//==============================================================================

  private void showResponseError() {
    // Shown only for terminal errors, with a note that the connection itself works. Exceptions
    // were already shown by logAndShowError.
    if (responseError != null) {
      handler.doError(Nat.x(
      "Spojenie medzi počítačom a platobným terminálom je v poriadku,\n" +
      "ale terminál vrátil chybu: %1",
       responseError));
    }
  }

  private void finishWithoutPrint() {
    // Used by the reservation and revert operations, which print nothing. Clearing console ends
    // progress output for the operation.
    showResponseError();
    console = null;
  }

  private void finishWithPrintAvas(boolean print) {
    // Each item's customer receipt is printed, with the voucher code inserted when the item has
    // one, and only when realize succeeded.
    showResponseError();

    if (print) {
      for (int i = 0; i < avas.size(); i++) {
        var a = avas.get(i);
        var info = Nat.x("Tlač %1/%2 potvrdenky pre zákazníka", i + 1, avas.size());
        var document = abonPrintReformat(a.documentCustomer, a.abonCode);
        printDocument(document, info, true);
      }
    }

    console = null;
  }

  private void finishWithPrint(Cmd cmd, boolean print) {
    // The customer receipt is preferred, and the seller receipt is printed only when there is no
    // customer one. The seller receipt is always printed with feed; the customer receipt uses feed
    // only for CARD_REFUND_SOLO.
    showResponseError();

//                          The handler may turn off printing of card payment documents.
    if (handler.noPrintPay() && cmd == Cmd.CARD_PAY) {
      print = false;
    }

    if (print) {
      if (responseDocumentCustomer.length() > 0) {
        printDocument(
          responseDocumentCustomer.toString(), Nat.x("Tlač potvrdenky pre zákazníka"), cmd == Cmd.CARD_REFUND_SOLO);
      } else if (responseDocumentSeller.length() > 0) {
        printDocument(
          responseDocumentSeller.toString(), Nat.x("Tlač potvrdenky pre obchodníka"), true);
      }
    }

    console = null;
  }

  private void printDocument(String document, String info, boolean feed) {
    showOnConsole(info);
    log.write(info);

    // Print failures are only logged; the handler returns the error instead of throwing, and the
    // operation's result stays as it was.
    var error = handler.doPrint(document, feed);

    if (error ==  null) {
      log.write(Nat.nox("Tlač prebehla úspešne"));
    } else {
      log.writeError(error);
    }
  }

//##############################################################################

//                          Sends CMD_SESSION_CLOSE when the connection is usable,
//                          then forgets the session and closes the connection.
  @Override public void endSession() {
    // Never throws. The close frame is tried only with a live socket and an open session, and its
    // failure is logged. Session state is cleared either way; avas is not cleared here, since
    // realize and unrealize clear it themselves.
    if (socket != null && sessionId != null && !socket.isErrorRW()) {
      try {
        log.write(Nat.nox("Zatvorenie SESSION %1", sessionId));
        data.clear();
        sendCmdAndRecvAck(CMD_SESSION_CLOSE);
      } catch (Throwable e) {
        log.writeError(e);
      }
    }

    sessionId = null;
    needRealize = false;
    lastCardAuthCodeForCancel = null;

    closeSocket();
  }

  private void closeSocket() {
    // Close failures are logged and socket is set to null regardless, so connect and
    // continueSession see no connection.
    if (socket == null) {
      return;
    }
    try {
      log.write(Nat.nox("Zatvorenie pripojenia"));
      socket.close();
    } catch (Throwable e) {
      log.writeError(e);
    }
    socket = null;
  }

  @Override public void abortSession() {
    // Called when a session may still be open. It records the session id as an error through the
    // log and exceptionLog, then ends the session. It does nothing when neither a socket nor a
    // session exists.
    if (socket == null && sessionId == null) {
      return;
    }

    var h = Nat.nox("Neukončená SESSION %1", sessionId);

    log.writeError(h);
    TngUtilities.exceptionLog(new Exception(h));

    endSession();
  }

  @Override public boolean needRealize() {
    return needRealize;
  }

  @Override public void unrealize(Consolable console) {
    try {
      // Reverts the items from newest to oldest in the current session, over a new connection when
      // the old one failed, and stops at the first terminal error. Only when all are reverted does
      // it close them with an empty payment. Errors are reported, the session always ends, and the
      // list is cleared even if reverting failed.
      var h = !avas.isEmpty() ?
        Nat.nox("Zrušenie AVAS položiek, počet: %1", avas.size()) :
        Nat.nox("Zrušenie");

      start(h, console);

      continueSession();

      responseError = null;

      for (int i = avas.size() - 1; i >= 0; i--) {
        var a = avas.get(i);

        log.write(Nat.nox("Zrušenie %1/%2 položky, autorizačný kód: %3", i + 1, avas.size(), a.authCode));

        sendRemoveAvas(a.barcode, a.authCode);

        if (responseError != null) {
          break;
        }
      }

      if (responseError == null) {
        sendPaymentAndRecvRealizeNone();
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    endSession();
    avas.clear();
  }

  @Override public void realize(TerminalResultCmd res, Consolable console) {
    // Continues the session and sends a payment whose data is a zero code, FS, X with the item
    // count, then FS E barcode and FS F auth code for each item, so two items give X2 followed by
    // four fields. The reply must be a realize frame. The summary records success, the terminal
    // error, or 666 with the exception text.
    res.clear();
    try {
      var h = !avas.isEmpty() ?
        Nat.nox("Potvrdenie AVAS položiek, počet: %1", avas.size()) :
        Nat.nox("Ukončenie platieb");

      start(h, console);

      continueSession();

      data.clear();
      addInt(data, 0, LEN_RESPCODE);
      data.add(FS);
      data.add('X');

//                          Number of AVAS items to confirm, followed by the items.
      data.addIntAsString(avas.size());

      for (int i = 0; i < avas.size(); i++) {
        var a = avas.get(i);
        data.add(FS);
        data.add('E');
        data.add(a.barcode);
        data.add(FS);
        data.add('F');
        data.add(a.authCode);
      }

      sendCmdAndRecvAck(CMD_PAYMENT);

      char c = recvAnswerPacket();
      sendAck();

      if (c != CMD_REALIZE) {
        throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
      }

      evaluateAnswerRealize();

      if (responseError != null) {
        saveDocumentRealizedAvas(responseCode, responseError);
      } else {
        res.success = true;
        saveDocumentRealizedAvas(0, null);
      }
    } catch (Throwable e) {
      saveDocumentRealizedAvas(666, TngUtilities.exceptionText(e));
      logAndShowError(e);
    }

    // With no items there is nothing to confirm, so success is forced even after an error.
    if (avas.isEmpty()) {
      res.success = true;
    }

    // The session is ended only on success. After a failure it stays open, though the item list is
    // still cleared below.
    if (res.success) {
      endSession();
    }

    finishWithPrintAvas(res.success);
    avas.clear();
  }

//##############################################################################

  @Override public void cardRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    // When authCode belongs to the card payment just made, the terminal's cancel-last transaction
    // is used. Otherwise a new opposite transaction is made: a positive amount is refunded, and a
    // zero or negative one is paid as its negation, so -10.00 becomes a payment of 10.00, and zero
    // fails the payment check.
    if (cancelLastTransaction(authCode, amount, res, console)) {
      return;
    }

    var r = new TerminalResultPay();

    if (amount.signum() > 0) {
      cardRefund(amount, null, r, console);
    } else {
      cardPay(amount.negate(), null, null, r, console);
    }

    res.success = r.success;
  }

  private boolean cancelLastTransaction(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    // Returns false with no action when the auth code does not match. Otherwise it sends TXTYP P2
    // with the amount in hundredths (B) and the auth code (F), saves and prints the documents, and
    // returns true whatever the outcome.
    if (!authCode.equals(lastCardAuthCodeForCancel)) {
      return false;
    }

    try {
      res.clear();

      start(
        Nat.nox("Zrušenie poslednej transakcie, AC: %1, suma: %2", lastCardAuthCodeForCancel, amount),
        console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);

      startOrContinueSession();

      initializeDataTransaction(TXTYP_CARD_REVERT_LAST);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());
      data.add(FS);
      data.add('F');
      data.add(authCode);

      runCmd();

      res.success = responseError == null;
      saveDocumentsResponsed(Cmd.CARD_REVERT);
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithPrint(Cmd.CARD_REVERT, res.success);

    return true;
  }

  @Override public void cardPay(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res, Consolable console) {
    try {
      // payWithCashback is the total including cashback, and a zero cashback counts as none. A
      // total of 50.00 with cashback 20.00 logs a payment of 30.00 and sends B "5000" and C
      // "2000". The goods part and the cashback must both be positive.
      res.clear();

      if (cashback != null && cashback.signum() == 0) {
        cashback = null;
      }

      if (cashback == null) {
        start(Nat.nox("Platba kartou, suma: %1, vs: %2", payWithCashback, vs), console);
        if (payWithCashback.signum() < 1) {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }
      } else {
        var pay = payWithCashback.subtract(cashback);
        start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4", pay, cashback, payWithCashback, vs), console);
        if (pay.signum() < 1) {
          throw new Exception(Nat.x("Platba je záporná alebo nulová"));
        }

        cashback = fixDecimals(Nat.x("Suma caschback"), cashback, 2);
        if (cashback.signum() < 1) {
          throw new Exception(Nat.x("Suma cashback je záporná"));
        }
      }

      payWithCashback = fixDecimals(Nat.x("Suma"), payWithCashback, 2);

      startOrContinueSession();

      initializeDataTransaction(TXTYP_CARD_PAY);
      data.add(FS);
      data.add('B');
      data.add(payWithCashback.movePointRight(2).toString());

      if (cashback != null) {
        data.add(FS);
        data.add('C');
        data.add(cashback.movePointRight(2).toString());
      }

      runCmd();

      res.success = responseError == null;

      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCustomerId;
      res.pinUsed = "1".equals(responsePinUsed);
      res.amount = responseAmount;

      // Documents are stored before the success-only steps, so a terminal error still keeps its
      // receipts.
      saveDocumentsResponsed(Cmd.CARD_PAY);

      // On success the session must later be realized, and this payment can be cancelled through
      // cardRevert until the next command.
      if (res.success) {
        needRealize = true;
        lastCardAuthCodeForCancel = res.authCode;

        if (responseAmount == null) {
//                          Only logged, the payment is not treated as failed.
          log.writeError(Nat.nox("Platba kartou prebehla, ale terminál neposlal sumu"));
        } else {
          // compareTo ignores scale, so 12.5 and 12.50 count as equal. A charged amount that
          // differs from the total is reported, but the payment still counts as successful.
          if (payWithCashback.compareTo(responseAmount) != 0) {
            logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2", responseAmount, payWithCashback)));
          }
        }
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithPrint(Cmd.CARD_PAY, res.success);
  }

  @Override public void cardRefund(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
    // Runs in the current session like a payment and sets needRealize on success, but it is not
    // made cancellable through lastCardAuthCodeForCancel.
    try {
      res.clear();

      start(Nat.nox("Návrat sumy na kartu, suma: %1, vs: %2", amount, vs), console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if (amount.signum() < 1) {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }

      startOrContinueSession();

      initializeDataTransaction(TXTYP_CARD_REFUND);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());

      runCmd();

      res.success = responseError == null;

      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCustomerId;
      res.pinUsed = "1".equals(responsePinUsed);

      saveDocumentsResponsed(Cmd.CARD_REFUND);

      if (res.success) {
        needRealize = true;
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithPrint(Cmd.CARD_REFUND, res.success);
  }

  @Override public void cardRefundSolo(BigDecimal amount, TerminalResultPay res, Consolable console) {
    // Runs in a fresh session of its own and, on success, closes it at once with an empty payment,
    // so nothing is left to realize. The session ends whatever the outcome.
    try {
      res.clear();

      start(Nat.nox("Samostatný návrat sumy na kartu, suma: %1", amount), console);

      amount = fixDecimals(Nat.x("Suma"), amount, 2);
      if (amount.signum() < 1) {
        throw new Exception(Nat.x("Suma je záporná alebo nulová"));
      }

      startSession();

      initializeDataTransaction(TXTYP_CARD_REFUND);
      data.add(FS);
      data.add('B');
      data.add(amount.movePointRight(2).toString());

      runCmd();

      res.success = responseError == null;

      res.terminalId = terminalId;
      res.authCode = responseAuthCode;
      res.cardBrand = responseCardBrand;
      res.cardCode = responseCustomerId;
      res.pinUsed = "1".equals(responsePinUsed);

      saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);

      if (res.success) {
        sendPaymentAndRecvRealizeNone();
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    endSession();
    finishWithPrint(Cmd.CARD_REFUND_SOLO, res.success);
  }

  @Override public void mobileReserve(String barcode, TerminalResultMobile res, Consolable console) {
    // Reserves a top-up item by its barcode (E) in the current session. Success also needs an
    // amount from the terminal, and the item is then added to avas for realize. A terminal error
    // saves the receipts, while a missing amount raises an exception instead.
    try {
      res.clear();

      start(Nat.nox("Dobitie mobilu, čiarový kód: %1", barcode), console);

      if (barcode == null || barcode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný čiarový kód dobitia mobilu"));
      }

      startOrContinueSession();

      initializeDataTransaction(TXTYP_AVAS_ADD);
      data.add(FS);
      data.add('E');
      data.add(barcode);

      runCmd();

      if (responseError != null) {
        saveDocumentsResponsed(Cmd.TOPUP);
      } else {
        if (responseAmount == null) {
          throw new Exception(Nat.x("Platobný terminál neposlal sumu dobitia mobilu"));
        }

        res.success = true;

        res.terminalId = terminalId;
        res.authCode = responseAuthCode;
        res.amount = responseAmount;

        addAvas(Cmd.TOPUP, barcode);
        needRealize = true;
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithoutPrint();
  }

  @Override public void mobileRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console) {
    // Only an item reserved in this session, matched by barcode and auth code, can be reverted. It
    // is removed from avas only when the terminal accepts the revert.
    try {
      res.clear();

      start(Nat.nox("Zrušenie dobitia mobilu, čiarový kód: %1, AC: %2", barcode, authCode), console);

      if (barcode == null || barcode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný čiarový kód storna dobitia mobilu"));
      }
      if (authCode == null || authCode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný autorizačný kód"));
      }

      var a = findAvas(barcode, authCode);
      if (a == null) {
        throw new Exception(Nat.x("Nerezervovaná AVAS služba"));
      }

      startOrContinueSession();

      sendRemoveAvas(barcode, authCode);

      res.success = responseError == null;

      if (res.success) {
        avas.remove(a);
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithoutPrint();
  }

  @Override public void mobileSolo(String provider, BigDecimal amount, TerminalResultMobile res, Consolable console) {
    // canMobileSolo returns false, and this call only reports the operation as unsupported.
    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

  @Override public void abonReserve(String barcode, TerminalResultAbon res, Consolable console) {
    // Same flow as mobileReserve under its own command. An info packet with field H during this
    // exchange fills responseAbonCode, which addAvas keeps for printing.
    try {
      res.clear();

      start(Nat.nox("Aircash Abon, čiarový kód: %1", barcode), console);

      if (barcode == null || barcode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný čiarový kód Aircash Abon"));
      }

      startOrContinueSession();

      initializeDataTransaction(TXTYP_AVAS_ADD);
      data.add(FS);
      data.add('E');
      data.add(barcode);

      runCmd();

      if (responseError != null) {
        saveDocumentsResponsed(Cmd.ABON);
      } else {
        if (responseAmount == null) {
          throw new Exception(Nat.x("Platobný terminál neposlal sumu Aircash Abon"));
        }

        res.success = true;

        res.terminalId = terminalId;
        res.authCode = responseAuthCode;
        res.amount = responseAmount;

        addAvas(Cmd.ABON, barcode);
        needRealize = true;
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithoutPrint();
  }

  @Override public void abonRevert(String barcode, String authCode, TerminalResultCmd res, Consolable console) {
    // Same checks and removal rule as mobileRevert.
    try {
      res.clear();

      start(Nat.nox("Zrušenie Aircash Abon, čiarový kód: %1, AC: %2", barcode, authCode), console);

      if (barcode == null || barcode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný čiarový kód storna Aircash Abon"));
      }
      if (authCode == null || authCode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný autorizačný kód"));
      }

      var a = findAvas(barcode, authCode);
      if (a == null) {
        throw new Exception(Nat.x("Nerezervovaná AVAS služba"));
      }

      startOrContinueSession();

      sendRemoveAvas(barcode, authCode);

      res.success = responseError == null;

      if (res.success) {
        avas.remove(a);
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    finishWithoutPrint();
  }

//##############################################################################
//==============================================================================

  @Override public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable console) {
    // Always starts a new session. The request names the service by axapayCode, and the voucher
    // barcode waits in externalData until the terminal sends a data request. If it is still set
    // after the exchange, the terminal never asked and the reservation fails. The item is stored
    // under axapayCode; failure ends the session, and success leaves it open for realize.
    try {
      res.clear();

      start(Nat.nox("Úhrada poštovej poukážky, čiarový kód: %1", barcode), console);

      if (barcode == null || barcode.isEmpty()) {
        throw new Exception(Nat.x("Nezadaný čiarový kód poukážky"));
      }

      if (axapayCode == null || axapayCode.isEmpty()) {
        throw new Exception(Nat.x("Nie je nakonfigurovaný kód služby AXAPAY"));
      }

      startSession();

      initializeDataTransaction(TXTYP_AVAS_ADD);
      data.add(FS);
      data.add('E');
      data.add(axapayCode);

      externalData = barcode;

      runCmd();

      if (externalData != null) {
        throw new Exception(Nat.x("Čiarový kód poukážky nebol odoslaný"));
      }
      if (responseError != null) {
        saveDocumentsResponsed(Cmd.CHEQUE);
      } else {
        if (responseAmount == null) {
          throw new Exception(Nat.x("Platobný terminál neposlal sumu šeku"));
        }

        res.success = true;

        res.authCode = responseAuthCode;
        res.issuer = responseOperatorId;
        res.amount = responseAmount;

        addAvas(Cmd.CHEQUE, axapayCode);
        needRealize = true;
      }
    } catch (Throwable e) {
      logAndShowError(e);
    }

    if (!res.success) {
      endSession();
    }

    finishWithoutPrint();
  }

//==============================================================================

  private void singleCmd(Cmd cmd, String name, String txtyp, boolean printDocument, TerminalResultCmd res, Consolable console) {
    // Reports and link tests each use a fresh session that ends right after. startSession also
    // discards any collected AVAS items and the realize flag.
    try {
      res.clear();

      start(name, console);

      startSession();

      initializeDataTransaction(txtyp);

      runCmd();

      res.success = responseError == null;

      saveDocumentsResponsed(cmd);
    } catch (Throwable e) {
      logAndShowError(e);
    }

    endSession();

    // Other commands print only when they succeeded and printing was requested.
    var print = res.success && printDocument;
//                          The daily report is always printed.
    if (cmd == Cmd.REPORT_DZ) {
      print = true;
    }

    finishWithPrint(cmd, print);
  }

//##############################################################################

  @Override public void mealPay(BigDecimal amount, String vs, TerminalResultPay res, Consolable console) {
    // Meal vouchers are reported as unsupported, matching canPayMeal; res is left untouched.
    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

  @Override public void mealRevert(String authCode, BigDecimal amount, TerminalResultCmd res, Consolable console) {
    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

//##############################################################################

  @Override public void recheckPay(String recheckCode, BigDecimal amount, TerminalResultRecheck res, Consolable console) {
    // Also unsupported; only the error is reported.
    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

  @Override public void recheckRefund(String recheckCode, BigDecimal amount, TerminalResultRecheck res, Consolable console) {
    logAndShowError(new Exception(Nat.x(
      "Terminál nepodporuje požadovanú operáciu")));
  }

//##############################################################################

  private enum Cmd {
    /**
     * Each constant carries the localized operation title stored in saved documents.
     */
    TEST_AC(Nat.x("Test pripojenia autorizačného centra")),
    TEST_AVAS(Nat.x("Test pripojenia služby AVAS")),
    REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
    REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
    CARD_PAY(Nat.x("Platba bankovou kartou")),
    CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
    CARD_REFUND(Nat.x("Návrat sumy na bankovú kartu")),
    CARD_REFUND_SOLO(Nat.x("Samostatný návrat sumy na bankovú kartu")),
    TOPUP(Nat.x("Dobitie mobilu")),
    ABON(Nat.x("Aircash Abon")),
    CHEQUE(Nat.x("Úhrada poštovej poukážky")),
    REALIZE(Nat.x("Potvrdenie AVAS položiek"));

    private final String title;

    private Cmd(String title) {
      this.title = title;
    }
  }

  /**
   * Snapshot of one reserved AVAS item taken by addAvas: the code used to confirm or revert it,
   * its auth code, both receipts, the optional voucher code, and the start time used when its
   * documents are saved again.
   */
  private static class Avas {
    private Cmd cmd;
    private long started;
    private String barcode;
    private String authCode;
    private String documentSeller;
    private String documentCustomer;
    private AbonCode abonCode;
  }

//##############################################################################

  private String abonPrintReformat(String document, AbonCode abonCode) {
    // Replaces the mask and the single character after it with the user code, a new line, and a
    // line of "<ean>" followed by the 16 digits. With a line "Code: XXXX" and then "Thanks" and
    // the mask "XXXX", f is 6 and e is 11, so the newline after the mask is consumed, a new one is
    // added and "Thanks" follows. If the mask is missing, the error is logged and the receipt is
    // printed unchanged.
    if (document != null && !document.isEmpty() && abonCode != null) {
      try {
        var codeMask = abonCode.codeMask;

        int f = document.indexOf(codeMask);
        if (f < 0) {
          throw new Exception(Nat.nox("Abon Code Mask %1 nenájdená v dokumente", codeMask));
        }

        final int e = f + codeMask.length() + 1;

        final StringBuilder d = new StringBuilder(document.length() + 30);
        d.append(document, 0, f);
        d.append(abonCode.codeUser);
        d.append('\n');
        d.append("<ean>");
        d.append(abonCode.codeQr);
        if (e < document.length()) {
          if (document.charAt(e) != '\n') {
            d.append('\n');
          }
          d.append(document, e, document.length());
        } else {
          d.append('\n');
        }
        return d.toString();
      } catch (Throwable e) {
        log.writeError(e);
      }
    }

    return document;
  }

//==============================================================================

  private AbonCode abonAnalyseFieldH(String fieldH) throws Exception {
    // Field H holds the hex ciphertext and the mask, separated by ';'. The ciphertext must be 48
    // hex characters, which is 24 bytes or three 8-byte blocks, as decryption without padding
    // needs. Decrypted bytes may be only digits and spaces: spaces stay in the user code, digits
    // go to both codes, and exactly 16 digits are required.
    var codes = TngUtilities.strTokenizeOrNull(fieldH, ';');

    var codeEncrypted = codes[0];
    var codeMask = codes[1];

    if (codeEncrypted == null || codeEncrypted.isEmpty()) {
      throw new Exception(Nat.nox("Zašifrovaný Aircash Abon kód je prázdny"));
    }
    if (codeEncrypted.length() != 48) {
      throw new Exception(Nat.nox("Zašifrovaný Aircash Abon kód nemá správnu dĺžku"));
    }
    if (codeMask == null || codeMask.isEmpty()) {
      throw new Exception(Nat.nox("Maska Aircash Abon kód je prázdna"));
    }

    var decryptedBytes = abonDecryptString(codeEncrypted);

    var codeUser = new StringBuilder(decryptedBytes.length);
    var codeQr = new StringBuilder(16);
    for (int i = 0; i < decryptedBytes.length; i++) {
      var c = (char) decryptedBytes[i];
      if (c == ' ') {
        codeUser.append(c);
      } else if (c >= '0' && c <= '9') {
        codeUser.append(c);
        codeQr.append(c);
      } else {
        throw new Exception(Nat.nox("Dešifrovaný Aircash Abon kód obsahuje nepovolený znak %1", c));
      }
    }

    if (codeQr.length() != 16) {
      throw new Exception(Nat.nox("Dešifrovaný Aircash Abon kód nemá 16 cifier"));
    }

    var abonCode = new AbonCode();
    abonCode.codeUser = codeUser.toString();
    abonCode.codeQr = codeQr.toString();
    abonCode.codeMask = codeMask;

    return abonCode;
  }

//==============================================================================

  private byte[] abonDecryptString(String encryptedString) throws Exception {
    // Decrypts with triple DES in ECB mode without padding, using the 24-byte key k24. The input
    // length must be a multiple of 8 bytes, and the result is as long as the input.
    byte[] cipherBytes = hexStringToByteArray(encryptedString);

//                          Placeholder for the 24-byte 3DES key.
    byte[] k24 = {
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00 };

    SecretKeySpec key = new SecretKeySpec(k24, "DESede");
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key);

    return cipher.doFinal(cipherBytes);
  }

//                          Converts string with hexadecimal characters to binary byte array
  private byte[] hexStringToByteArray(String s) throws Exception {
    // Each pair of hex digits forms one byte, high digit first, so "0A1F" gives 0x0A and 0x1F, and
    // 48 characters give 24 bytes.
    int len = s.length();
    byte[] bytes = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      bytes[i / 2] = (byte) (
        ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16)));
    }
    return bytes;
  }
}
