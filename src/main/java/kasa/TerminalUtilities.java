/*
 * Wraps the shared payment terminal in KasaShare.terminal behind static helpers for the cash
 * register UI. The helpers cover capability queries, opening the device, running each terminal
 * command and keeping a log of terminal receipts. Most commands take the same path: checkTerminal
 * makes sure a terminal is configured and open, offering retries through a dialog. A
 * caller-supplied or fresh result object is then filled inside a WindowWorkerConsole task, any
 * exception goes to an error dialog, and the result's flag is returned. When confirming a voucher
 * fails, resolveRealizeError first tries to revert the card payment and cancel the voucher itself,
 * and only then asks for manual action. Receipts are written to the local table pckasaterminal by
 * saveDocumentAndCommit and read back by loadDocument and readLastDocumentBody.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kasa.backwork.BackworkExportTer;
import kasa.device.Terminal;
import kasa.device.TerminalDocument;
import kasa.device.TerminalResultAbon;
import kasa.device.TerminalResultCmd;
import kasa.device.TerminalResultMobile;
import kasa.device.TerminalResultPay;
import kasa.device.TerminalResultRecheck;
import kasa.device.TerminalResultUnikasa;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.table.PanelCennikSelect;
import kasa.panel.terminal.PanelAbon;
import kasa.panel.terminal.PanelMobile;
import kasa.panel.terminal.PanelMobileSoloUloz;
import kasa.panel.terminal.PanelPotvrdenkyView;
import kasa.panel.terminal.PanelRefundToCardSolo;
import kasa.panel.terminal.PanelUnikasa;
import kasa.swing.TngSwing;

/**
 * Pomocne metody pre plateny terminal
 */
public final class TerminalUtilities
{

  /**
   * Nesmie instancovat
   */
  private TerminalUtilities()
  {
  }

  /**
   * Vrati true, ak je povolene ovladat terminal
   */
  public static boolean canPayCard()
  {
    // Only the presence of a terminal is tested here; a configured terminal that is not yet open
    // still counts as able to pay, and opening is left to checkTerminal.
    return (KasaShare.terminal != null);
  }

  /**
   * Vrati true, ak je povolena stravna karta
   */
  public static boolean canPayMeal()
  {
    // Like the other can* queries, a missing terminal means "not supported", so menu and button
    // code can call these without its own null check.
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canPayMeal();
  }

  /**
   * Vrati true, ak je povolena UniKasa
   */
  public static boolean canUnikasa()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canUnikasa();
  }

  /**
   * Vrati true, ak je povolene vratit sumu na kartu
   */
  public static boolean canRefundSolo()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canRefundSolo();
  }

  /**
   * Vrati true, ak je povoleny cashback
   */
  public static boolean canCashback()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canCashback();
  }

  /**
   * Vrati true, ak je povolene zistovat stav poslednej transakcie
   */
  public static boolean canLastTransaction()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canLastTransaction();
  }

  /**
   * Vrati true, ak je povolena aktualizacia terminala
   */
  public static boolean canActualize()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canActualize();
  }

  /**
   * Vrati true, ak je povolene dobitie mobilu
   */
  public static boolean canMobileAny()
  {
    if (KasaShare.terminal == null)
      return false;
    // Either of the two top-up modes is enough here; mobileAny later decides which one is actually
    // run, preferring canMobile.
    return (KasaShare.terminal.canMobile() || KasaShare.terminal.canMobileSolo());
  }

  /**
   * Vrati true, ak je povoleny abon
   */
  public static boolean canAbon()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canAbon();
  }

  /**
   * Vrati true, ak je povolene dobitie mobilu
   */
  private static boolean canMobile()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canMobile();
  }

  /**
   * Vrati true, ak je povolene samostatne dobitie mobilu
   */
  private static boolean canMobileSolo()
  {
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.canMobileSolo();
  }

  /**
   * Skontroluje, ci je platobny terminal povoleny a otvoreny, inak ho skusi otvorit. Ak nie, vrati false
   */
  public static boolean checkTerminal()
  {
    Terminal terminal = KasaShare.terminal;
    // With no configured terminal no open attempt is made; the warning dialog's return value
    // becomes the result.
    if (terminal == null)
      return TngSwing.msgWarning(Nat.x("Platobný terminál nie je povolený v konfigurácii"));
    if (terminal.isOpened())
      return true;
    // The open attempt reports nothing back, so the state is read again afterwards; a user who
    // declines the retry question leaves it closed and false is returned.
    tryOpenWithWorker(terminal);
    return terminal.isOpened();
  }

  /**
   * Skontroluje, ci sa da otvorit terminal. Ak nie, skusi ho otvorit
   */
  public static void tryOpenWithWorker(Terminal terminal)
  {
    try {
      // Only failures of the worker itself reach this catch; exceptions from open() are caught and
      // shown inside tryOpen.
      WindowWorker.execute(Nat.x("Inicializácia platobného terminálu"), () -> tryOpen(terminal));
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Skontroluje, ci sa da otvorit terminal. Ak nie, skusi ho otvorit
   */
  public static void tryOpen(Terminal terminal)
  {
    if (terminal == null)
      return;
    if (terminal.isOpened())
      return;
    // Keeps calling open() until the terminal reports it is open or the user answers no to the
    // retry question, so this can block for any number of attempts.
    while (true) {
      try {
        terminal.open();
      }
      catch (Throwable e) {
        // A failed open is followed by close() before the error is shown, so the next attempt
        // starts from a closed device.
        terminal.close();
        TngSwing.exceptionShow(e);
      }
      if (KasaShare.terminal.isOpened())
        break;
      // A yes answer repeats the open, a no answer leaves the loop with the terminal still closed,
      // which checkTerminal then reports as false.
      if (!TngSwing.msgAsk(Nat.x("Došlo k chybe pri otváraní platobného terminálu %1", KasaShare.terminal.getName()) + ".\n"
              + Nat.x("Skontrolujte či je platobný terminál zapnutý a či je správne pripojený") + ".\n"
              + Nat.x("Želáte si zopakovať otvorenie platobného terminálu?")))
        break;
    }
  }

  /**
   * Test pripojenia
   */
  public static boolean testLinkAC()
  {
    if (!checkTerminal())
      return false;
    Terminal terminal = KasaShare.terminal;
    // The capability check comes after checkTerminal, so an unsupported test is reported only for
    // a terminal that is configured and open.
    if (!terminal.canLinkAC())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje test pripojenia autorizačného centra"));
    // The result object is created before the worker so the lambda can fill it; if the worker
    // throws, success stays as the constructor left it and that value is returned.
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Test pripojenia autorizačného centra"), console -> {
        KasaShare.terminal.testLinkAC(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    // Only success gets an info dialog; a failed test returns false here with no further message
    // beyond any exception dialog.
    if (res.success)
      TngSwing.msgInfo(Nat.x("Test pripojenia autorizačného centra prebehol úspešne"));
    return res.success;
  }

  /**
   * Test pripojenia AVAS
   */
  public static boolean testLinkAVAS()
  {
    if (!checkTerminal())
      return false;
    Terminal terminal = KasaShare.terminal;
    if (!terminal.canLinkAVAS())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje test pripojenia služby AVAS"));
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Test pripojenia služby AVAS"), console -> {
        // The captured local terminal is used here, which is the same object as KasaShare.terminal
        // read just above.
        terminal.testLinkAVAS(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    if (res.success)
      TngSwing.msgInfo(Nat.x("Test pripojenia služby AVAS prebehol úspešne"));
    return res.success;
  }

  /**
   * Posledna transackia
   */
  public static boolean lastTransaction()
  {
    if (!checkTerminal())
      return false;
    Terminal terminal = KasaShare.terminal;
    if (!terminal.canLastTransaction())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje zistenie stavu poslednej transakcie"));
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Stav poslednej transakcie"), console -> {
        terminal.lastTransaction(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    // Three outcomes: a failed command returns false silently; a successful command with res.info
    // set shows that text as a warning and returns the dialog's value; otherwise the last
    // transaction is reported as successful and true is returned.
    if (!res.success)
      return false;
    if (res.info != null)
      return TngSwing.msgWarning(res.info);
    TngSwing.msgInfo(Nat.x("Posledná transakcia bola úspešná"));
    return true;
  }

  /**
   * Aktualizacia platobneho terminalu
   */
  public static boolean actualize()
  {
    // No capability check precedes the update here; success is confirmed by a dialog, failure only
    // by the returned flag.
    if (!checkTerminal())
      return false;
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Aktualizácia terminálu"), console -> {
        KasaShare.terminal.actualize(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    if (res.success)
      TngSwing.msgInfo(Nat.x("Aktualizácia terminálu prebehla úspešne"));
    return res.success;
  }

  /**
   * Prehladova uzavierka terminala
   */
  public static boolean reportDX()
  {
    if (!checkTerminal())
      return false;
    // Neither report shows a success dialog; callers get only the flag.
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Prehľadová uzávierka terminálu"), console -> {
        KasaShare.terminal.reportDX(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Denna uzavierka terminala
   */
  public static boolean reportDZ()
  {
    if (!checkTerminal())
      return false;
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Denná uzávierka terminálu"), console -> {
        KasaShare.terminal.reportDZ(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Volanie platby bankovou kartou
   */
  public static boolean payFromCard(BigDecimal payWithCashback, BigDecimal cashback, String vs, TerminalResultPay res)
  {
    // The caller owns res and can read the payment details from it afterwards; both amounts and vs
    // are passed to cardPay unchanged.
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("Platba bankovou kartou"), console -> {
        KasaShare.terminal.cardPay(payWithCashback, cashback, vs, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Volanie storna platby bankovou kartou
   */
  public static boolean revertCard(String authCode, BigDecimal amount)
  {
    // Besides direct use, this is the reversal step of zrusDokladAfterRealizeError, which passes
    // the auth code and amount of the voucher's single bank-card payment.
    if (!checkTerminal())
      return false;
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Zrušenie transakcie bankovou kartou"), console -> {
        KasaShare.terminal.cardRevert(authCode, amount, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Volanie vratenie sumy na kartu
   */
  public static boolean refundToCard(BigDecimal amount, String vs, TerminalResultPay res)
  {
    // Unlike refundToCardSolo, this refund carries a vs value; both share the caller's result
    // object pattern.
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("Vrátenie sumy na bankovú kartu"), console -> {
        KasaShare.terminal.cardRefund(amount, vs, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Volanie samostatneho vratenia sumy na kartu
   */
  public static boolean refundToCardSolo(BigDecimal amount, TerminalResultPay res)
  {
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("Samostatné vrátenie sumy na bankovú kartu"), console -> {
        KasaShare.terminal.cardRefundSolo(amount, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Platba stravnou kartou
   */
  public static boolean payFromMeal(BigDecimal amount, String vs, TerminalResultPay res)
  {
    // Meal-card payment follows the same pattern as payFromCard but has no cashback amount.
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("Platba stravnou kartou"), console -> {
        KasaShare.terminal.mealPay(amount, vs, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Zrusenie stravnej karty
   */
  public static boolean revertMeal(String authCode, BigDecimal amount)
  {
    if (!checkTerminal())
      return false;
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Zrušenie transakcie stravnou kartou"), console -> {
        KasaShare.terminal.mealRevert(authCode, amount, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Rezervacia UniKasa
   */
  public static boolean reserveUnikasa(String barcode, TerminalResultUnikasa res)
  {
    // Reservation details come back in the caller's TerminalResultUnikasa; the return value is
    // only its success flag.
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("UniKasa"), console -> {
        KasaShare.terminal.unikasaReserve(barcode, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Rezervuj minuty
   */
  public static boolean reserveMobile(String barcode, TerminalResultMobile res)
  {
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("Dobitie mobilu"), console -> {
        KasaShare.terminal.mobileReserve(barcode, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Revertuj minuty
   */
  public static boolean revertMobile(String barcode, String authCode)
  {
    if (!checkTerminal())
      return false;
    // Reverting needs both the barcode used for the reservation and the authorisation code from
    // it.
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Zrušenie dobitia mobilu"), console -> {
        KasaShare.terminal.mobileRevert(barcode, authCode, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Rezervuj abon
   */
  public static boolean reserveAbon(String barcode, TerminalResultAbon res)
  {
    if (!checkTerminal())
      return false;
    try {
      WindowWorkerConsole.execute(Nat.x("Aircash Abon"), console -> {
        KasaShare.terminal.abonReserve(barcode, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Revertuj abon
   */
  public static boolean revertAbon(String barcode, String authCode)
  {
    if (!checkTerminal())
      return false;
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Zrušenie Aircash Abon"), console -> {
        KasaShare.terminal.abonRevert(barcode, authCode, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Volanie overenia zaplatenia terminala
   */
  public static boolean recheckPay(String recheckCode, BigDecimal amount, TerminalResultRecheck res)
  {
    // No checkTerminal call precedes this command; the verification outcome is read from
    // res.successRecheck rather than a success flag.
    try {
      WindowWorkerConsole.execute(Nat.x("Overenie platby"), console -> {
        KasaShare.terminal.recheckPay(recheckCode, amount, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.successRecheck;
  }

  /**
   * Volanie overenia vratenia z terminala
   */
  public static boolean recheckRefund(String recheckCode, BigDecimal amount, TerminalResultRecheck res)
  {
    // Same shape as recheckPay, with recheckRefund called on the terminal and the outcome again
    // taken from successRecheck.
    try {
      WindowWorkerConsole.execute(Nat.x("Overenie návratu"), console -> {
        KasaShare.terminal.recheckRefund(recheckCode, amount, res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.successRecheck;
  }

  /**
   * Dobitie mobilu
   */
  public static void mobileAny()
  {
    // The full top-up panel takes priority; the solo flow runs only when canMobile is off but
    // canMobileSolo is on, and a missing terminal falls to the warning.
    if (canMobile()) {
      PanelMobile.runModal();
    }
    else if (canMobileSolo()) {
      mobileSolo();
    }
    else {
      TngSwing.msgWarning(Nat.x("Platobný terminál nie je nakonfigurovaný alebo nepodporuje dobitie mobilu"));
    }
  }

  /**
   * Abon
   */
  public static void abon()
  {
    // Opens the panel directly; the capability and access checks for this flow are in
    // isAbonPossible.
    PanelAbon.runModal();
  }

  /**
   * Platba UniKasa
   */
  public static void payCheque()
  {
    PanelUnikasa.runModal();
  }

  /**
   * Samostatne vratenie sumy na kartu
   */
  public static void refundCard()
  {
    PanelRefundToCardSolo.runModal();
  }

  /**
   * Vrati true, ak terminal potrebuje potvrdenie alebo zrusenie
   */
  public static boolean needRealize()
  {
    // A missing terminal never needs confirmation, so the UI can call this without a null check.
    if (KasaShare.terminal == null)
      return false;
    return KasaShare.terminal.needRealize();
  }

  /**
   * Ukonci terminalovu operaciu normalnym sposobom
   */
  public static void endSession()
  {
    // Does nothing without a terminal; resolveRealizeError relies on this in its finally block.
    if (KasaShare.terminal != null)
      KasaShare.terminal.endSession();
  }

  /**
   * Ukonci terminalovu operaciu tvrdym sposobom
   */
  public static void abortSession()
  {
    if (KasaShare.terminal != null)
      KasaShare.terminal.abortSession();
  }

  /**
   * Potvrdenie operacii na terminale
   */
  public static boolean realize()
  {
    // Returns the terminal's confirmation result; if the worker throws, success stays as the
    // constructor left it.
    TerminalResultCmd res = new TerminalResultCmd();
    try {
      WindowWorkerConsole.execute(Nat.x("Potvrdenie"), console -> {
        KasaShare.terminal.realize(res, console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    return res.success;
  }

  /**
   * Zrusenie operacii na terminale
   */
  public static void unrealize()
  {
    // Cancelling reports no result object; only exceptions are shown.
    try {
      WindowWorkerConsole.execute(Nat.x("Zrušenie"), console -> {
        KasaShare.terminal.unrealize(console);
      });
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Ulozi potvrdenky terminala AVAS
   */
  public static void saveDocumentsAvas()
  {
    try {
      // Any exception from the terminal while saving is shown and not passed on to the caller.
      KasaShare.terminal.saveDocumentsAvas();
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Prezri ulozene potvrdenky
   */
  public static void viewDocuments()
  {
    PanelPotvrdenkyView.runModal();
  }

  /**
   * Zobraz informacie o terminali
   */
  public static void showInfo()
  {
    // The info text is shown only for an open terminal, in a 600 by 600 text window.
    if (!checkTerminal())
      return;
    String info = KasaShare.terminal.getInfo();
    TngSwing.textShow(Nat.x("Platobný terminál"), info, 600, 600, false);
  }

  /**
   * Ak neuspesne potvrdenie dokladu, najskor skus sam doklad zrusit a ak sa to nepodari, zobraz hlasku o neuspechu
   */
  public static boolean resolveRealizeError(Voucher voucher, String messageCode, String title, String authCodes)
  {
    // The finally block ends the terminal session on every path, including exceptions from
    // cancelling the voucher or saving the message.
    try {
      // ak je to mozne, sam uspesne zrus doklad
      if (zrusDokladAfterRealizeError(voucher, title))
        return true;
      // inak uloz spravu a zobraz hlasku
      String detail = Nat.x("Došlo k chybe pri potvrdzovaní transakcie, doklad: %1, suma: %2, AC: %3", voucher.cdok, voucher.suma, authCodes);
      // The message record is saved and committed before the warning dialog, so it is stored
      // whatever the user does with the dialog.
      MessageUtilities.saveAndCommit(messageCode, 2, title, detail, true);
      TngSwing.msgWarning(title + ".\n" + Nat.x("Je potrebné oznámiť autorizačnému centru, aby označili transakciu za potvrdenú."));
      return false;
    }
    finally {
      endSession();
    }
  }

  /**
   * Ak neuspesne potvrdenie dokladu, najskor skus sam doklad zrusit a ak sa to nepodari, zobraz hlasku o neuspechu
   */
  private static boolean zrusDokladAfterRealizeError(Voucher voucher, String title)
  {
    // over pocet bankových kariet v doklade
    int count = 0;
    // Counts the bank-card payments and keeps the last one seen; for example, a voucher paid in
    // cash plus one card gives count 1, with lastBankPay set to that card.
    VoucherPlatba lastBankPay = null;
    for (int i = 0; i < voucher.platby.size(); i++) {
      VoucherPlatba vp = voucher.platby.get(i);
      if (vp.isTerminalBankCard()) {
        ++count;
        lastBankPay = vp;
      }
    }
    // ak je v doklade viac ako 1 banková karta, tak negarantujeme, že sa to vráti naspäť
    if (count > 1)
      return false;
    // bez bankovej karty skus rovno zrusit doklad
    if (count == 0) {
      // With no card payment only the voucher needs cancelling; a failed cancel returns false, so
      // the caller saves the error message instead.
      if (!voucher.zrusDokladForce())
        return false;
      // Automatic cancellation worked, so the user is told the voucher was cancelled, and the
      // caller skips the message asking to notify the authorisation centre.
      TngSwing.msgWarning(title + ".\n" + Nat.x("Doklad bol zrušený."));
      return true;
    }
    // skus stornovat kartovu platbu
    if (!revertCard(lastBankPay.getAuthCode(), lastBankPay.suma))
      return false;
    // skus zrusit doklad
    if (voucher.zrusDokladForce() == false) {
      // Here the card payment is already reversed but the voucher is still active; true is
      // returned so the caller does not save the confirmation message, and instead the error is
      // logged and the user is told to cancel or delete the voucher by hand.
      TngUtilities.errorLog(Nat.x("Doklad %1 nebol zrušený ale storno platby prebehlo", voucher.xx));
      TngSwing.msgError(title + ". " + Nat.x("Automatické zrušenie dokladu nebolo úspešné, ale storno platby prebehlo. Je potrebné doklad ručne zrušiť alebo zmazať."));
      return true;
    }
    // vsetko uspesne stornovane
    TngSwing.msgWarning(title + ".\n" + Nat.x("Doklad bol zrušený, platba bankovou kartou bola stornovaná."));
    // Both the card reversal and the voucher cancellation succeeded.
    return true;
  }

  /**
   * Vytlac poslednu potvrdenku z evidencie potvrdeniek
   */
  public static void printLastDocument()
  {
    try {
      // A null body means the table has no receipts yet, which is reported instead of printing.
      String document = readLastDocumentBody();
      if (document == null) {
        TngSwing.msgInfo(Nat.x("Ešte nebola vytlačená žiadna potvrdenka"));
        return;
      }
      FiskalUtilities.fiskalPrintText(document, 4);
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Ulozi potvrdenku do evidencie a commitne
   */
  public static void saveDocumentAndCommit(TerminalDocument document) throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      // The cashier and register code are overwritten from the current session before insert, so
      // any values the caller set are replaced and the object reflects what was stored.
      document.cashier = KasaShare.getPokladnik().login;
      document.kasa = KasaShare.config.kasaKod;
      // vloz potvrdenku do evidencie
      String sql = "INSERT INTO pckasaterminal(cas,operacia,chyba,ac,dokument,urcenie,pokladnik,kasa,xx) VALUES(?,?,?,?,?,?,?,?,?)";
      st = connection.prepareStatement(sql);
      st.setTimestamp(1, TngConnection.getSqlDateTime(document.datetime));
      // Text fields are cut to 50, 10, 20 and 2000 characters before binding; for example, a
      // 2500-character body is stored as its first 2000.
      st.setString(2, TngUtilities.strTruncate(document.operation, 50));
      st.setString(3, TngUtilities.strTruncate(document.error, 10));
      st.setString(4, TngUtilities.strTruncate(document.ac, 20));
      st.setString(5, TngUtilities.strTruncate(document.body, 2000));
      // seller true is stored as 'O', otherwise 'Z'; loadDocument maps back by comparing with "O",
      // so any other stored value reads as false.
      st.setString(6, String.valueOf(document.seller ? 'O' : 'Z'));
      st.setString(7, document.cashier);
      st.setString(8, document.kasa);
      // Each row gets a new xx key, which is what loadDocument later looks a receipt up by.
      st.setString(9, TngConnection.getNewXx());
      connection.executeUpdate(st);
      connection.commit();
      // The export worker is woken only after a successful commit; if executeUpdate or commit
      // throws, the exception propagates and no wakeup happens.
      BackworkExportTer.wakeup();
    }
    finally {
      // The statement is handed to the connection helper on every path; the connection itself is
      // the shared KasaShare.connectionLocal used by the other methods.
      connection.close(st);
    }
  }

  /**
   * Nacita telo (text) poslednej evidovanej potvrdenky terminala
   */
  public static String readLastDocumentBody() throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    // The inner query sorts newest cas first and, on equal times, urcenie descending, so 'Z' comes
    // before 'O'; the outer rownum=1 then takes the first sorted row, because rownum is assigned
    // before ORDER BY within one query level.
    String sql = "SELECT dokument FROM(SELECT dokument FROM pckasaterminal ORDER BY cas DESC,urcenie DESC) WHERE rownum=1";
    return (String)connection.queryObject(sql);
  }

  /**
   * Nacita potvrdenku z evidencie
   */
  public static TerminalDocument loadDocument(String xx) throws Exception
  {
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try {
      String sql = "SELECT cas,operacia,chyba,ac,dokument,urcenie,pokladnik,kasa,exportovane FROM pckasaterminal WHERE xx=?";
      st = connection.prepareStatement(sql);
      st.setString(1, xx);
      ResultSet rs = connection.executeQuery(st);
      // An unknown xx gives null instead of an exception.
      if (!rs.next())
        return null;
      // napln potvrdenku
      TerminalDocument document = new TerminalDocument();
      document.datetime = rs.getTimestamp(1);
      document.operation = rs.getString(2);
      document.error = rs.getString(3);
      document.ac = rs.getString(4);
      document.body = rs.getString(5);
      // Only "O" maps to seller true, matching the encoding in saveDocumentAndCommit.
      document.seller = "O".equals(rs.getString(6));
      document.cashier = rs.getString(7);
      document.kasa = rs.getString(8);
      // Only "A" counts as exported; null or any other value reads as false.
      document.exported = "A".equals(rs.getString(9));
      return document;
    }
    finally {
      connection.close(st);
    }
  }

  /**
   * Zisti, ci sa da rovno zacat dobijat, vypise vsetky hlasky
   */
  public static boolean isMobilePossible()
  {
    // over teraz pravo predaj
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
      return false;
    // zisti, ci sa da pripojit k terminalu. Hlaska sa zobrazi priamo
    if (!checkTerminal())
      return false;
    // zisti, ci terminal vobec dokaze dobijat
    if (!canMobileAny())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje dobitie mobilu"));
    // na zaciatok over, ci je vobec nastavena tovarova skupina dobitia
    if (TngUtilities.isEmpty(KasaShare.config.tovskupMobile))
      return TngSwing.msgWarning(Nat.x("Nie je nakonfigurovaná tovarová skupina dobitia mobilov"));
    // Reached only if all checks passed in order: sale right, open terminal, top-up support,
    // configured goods group; the first failure stops and shows its own message.
    return true;
  }

  /**
   * Zisti, ci sa da rovno zacat predavat karty, vypise vsetky hlasky
   */
  public static boolean isAbonPossible()
  {
    // over teraz pravo predaj
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
      return false;
    // zisti, ci sa da pripojit k terminalu. Hlaska sa zobrazi priamo
    if (!checkTerminal())
      return false;
    // zisti, ci terminal vobec dokaze predavat karty
    if (!canAbon())
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje Aircash Abon"));
    // Same order as isMobilePossible, but without the goods-group check.
    return true;
  }

  /**
   * Samostatne dobitie telefonu
   */
  private static boolean mobileSolo()
  {
    try {
      // zisti, ci sa da zacat dobijat
      if (!isMobilePossible())
        return false;
      if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
        return false;
      if (!checkTerminal())
        return false;
      // na zaciatok over, ci je vobec nastavena tovarova skupina dobitia
      if (TngUtilities.isEmpty(KasaShare.config.tovskupMobile))
        return TngSwing.msgWarning(Nat.x("Nie je nakonfigurovaná tovarová skupina dobitia mobilov"));
      // vytvor docasny doklad
      Voucher voucher = new Voucher();
      // vyber tovar z cennika
      String lockedTovskup = KasaShare.config.tovskupMobile;
      // The product picker is locked to the configured top-up goods group and uses the voucher's
      // price group and accounting date; a cancelled picker returns null.
      String kod = PanelCennikSelect.runModal(KasaShare.connectionLocal, Nat.x("Výber produktu dobitia mobilu"), true, false, false, voucher.censkup, voucher.getDateUct(), null, null, null, null, null, lockedTovskup, false);
      if (kod == null)
        return false;
      VoucherTovar t = new VoucherTovar();
      // The chosen code is reloaded from the local database and must exist, be a mobile item and
      // have a non-empty znacka before it is priced.
      if (!t.load(KasaShare.connectionLocal, kod))
        return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
      if (!t.isMobile())
        return TngSwing.msgWarning(Nat.x("Položka %1 nie je určená pre dobitie mobilu", kod));
      if (TngUtilities.isEmpty(t.znacka))
        return TngSwing.msgWarning(Nat.x("Položka %1 nemá telefónneho operátora v poli Značka", kod));
      // The price is looked up for the voucher's price group at its accounting date; no price
      // stops the flow with a warning.
      VoucherCena cena = t.findCena(KasaShare.connectionLocal, voucher.censkup, voucher.getDateUct(), null, null);
      if (cena == null)
        return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", kod, voucher.censkup));
      // pridaj do dokladu 1ks pri spravnej cene
      VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, cena.censkup);
      // Quantity is one piece, and the item's price and tax rate are set from the found price.
      vi.setCenaForMobileAbon(cena.cenaSdph, cena.sadzbaDph);
      voucher.add(vi);
      // priprav doklad na ulozenie
      voucher.clearBeforeSave();
      // The order matters: the voucher is cleared, its type changed and recalculated, then suma is
      // computed from the recalculated items, and only then is a new vs created.
      voucher.changeTypDokladuAndRecalcAll('K');
      voucher.suma = voucher.calcSuma();
      voucher.createNewVs();
      // zobraz panel ulozenia dokladu s dobitim
      if (PanelMobileSoloUloz.runModalNew(voucher))
        return true;
      // Saving and the actual top-up are left to the panel; its result decides the return value.
      return false;
    }
    catch (Throwable e) {
      // Any exception during preparation is shown and ends the flow with false, so nothing has
      // been saved yet.
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  /**
   * Samostatne dobitie telefonu
   */
  public static void mobileSoloRealize(String provider, BigDecimal amount, TerminalResultMobile res)
  {
    // Runs the solo top-up at least once; success leaves the loop without asking, while a failed
    // result or an exception leads to the question whether to try again. The outcome reaches the
    // caller only through res.
    do {
      try {
        WindowWorkerConsole.execute(Nat.x("Dobitie mobilu"), console -> {
          KasaShare.terminal.mobileSolo(provider, amount, res, console);
        });
        if (res.success)
          break;
      }
      catch (Throwable e) {
        TngSwing.exceptionShow(e);
      }
    } while (TngSwing.msgAsk(Nat.x("Dobitie mobilu neprebehlo úspešne. Opakovať?")));
  }

}
