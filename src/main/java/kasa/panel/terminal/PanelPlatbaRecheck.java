/*
 * Settles a card payment or refund whose outcome is unknown. It shows the absolute amount and lets
 * the operator either ask the terminal again using the recheck code or type the terminal ID,
 * authorization code, card brand and masked card code by hand. setData must run before the dialog
 * is shown, because the button handler and doSave both write into the caller's TerminalResultPay.
 * A successful terminal answer copies its fields there, sets success and closes via OK, while an
 * unsuccessful answer closes via cancel. Manual entry is accepted only after validation and a
 * manager access check.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.WindowDialog;
import kasa.device.TerminalResultPay;
import kasa.device.TerminalResultRecheck;
import kasa.library.Nat;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngComboBoxEditable;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldUpperCase;

public class PanelPlatbaRecheck extends TngPanel {
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngLabel jLabelTid = new TngLabel();
  private final TngLabel jLabelAc = new TngLabel();
  private final TngLabel jLabelKartaDruh = new TngLabel();
  private final TngLabel jLabelKartaKod = new TngLabel();
  private final TngLabel jLabelKartaKodInfo = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private final TngTextFieldUpperCase jTid = new TngTextFieldUpperCase(11);
  private final TngTextFieldUpperCase jAc = new TngTextFieldUpperCase(50);
  private final TngComboBoxEditable<String> jKartaDruh = new TngComboBoxEditable<>();
  private final TngTextFieldUpperCase jKartaKod = new TngTextFieldUpperCase(50);
  private final TngButton buttonRecheck = new TngButton();
  /**
   * Caller-owned result object; this panel only ever sets success to true and fills transaction
   * details, it never resets them.
   */
  private TerminalResultPay resInOut;
  private BigDecimal amountAbs;
  /**
   * True when the amount given to setData was negative; selects recheckRefund instead of
   * recheckPay.
   */
  private boolean refund;
  /**
   * Set once the terminal has answered a recheck, whether the transaction succeeded or not;
   * afterwards doCancel and doSave accept without asking or validating.
   */
  private boolean dataIsReadFromTerminal;

  public PanelPlatbaRecheck() throws Exception {
    jbInit();
  }

  private void jbInit() throws Exception {
    setSize(new Dimension(300, 60));
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Overenie transakcie"));
    jLabelSuma.setText("?");
    jLabelTid.setText(Nat.x("Terminál ID"));
    jLabelAc.setText(Nat.x("Autorizačný kód"));
    jLabelKartaDruh.setText(Nat.x("Druh karty"));
    jLabelKartaKod.setText(Nat.x("Kód karty"));
    jLabelKartaKodInfo.setText(Nat.x("Miesto niektorých číslic znak *"));
    jLabelKartaKodInfo.changeFontRelative(Font.ITALIC, 0.8f);

    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

    add(jLabelTid, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jTid, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

    add(jLabelAc, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jAc, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

    add(jLabelKartaDruh, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jKartaDruh, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    add(jLabelKartaKod, new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jKartaKod, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    add(jLabelKartaKodInfo, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    add(buttonRecheck, new GridBagConstraints(0, 6, 2, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));

    jSuma.setFieldSize('+', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    // Read-only because the amount always comes from setData, not from the operator.
    jSuma.setReadOnly(true);

    jTid.setColumns(12);
    jAc.setColumns(20);
    jKartaKod.setColumns(20);

    // Predefined brands; the combo is editable, so a brand outside this list can still be typed.
    jKartaDruh.initModel(new String[]{Nat.nox("AMERICAN EXPRESS"), Nat.nox("MAESTRO"), Nat.nox("MASTERCARD"), Nat.nox("VISA"), Nat.nox("VISA ELECTRON"), Nat.nox("V PAY")});

    buttonRecheck.setText(Nat.x("Načítať transakciu z terminálu"));
    buttonRecheck.setHitKey(KeyEvent.VK_F5);
    buttonRecheck.setIcon(Icons.getIcon("icon_terminal.png"));
    buttonRecheck.addActionListener(e -> buttonRecheck_actionPerformed());

    setOptimalSize();
  }

  /**
   * Queries the terminal for the transaction identified by resInOut.recheckCode and amountAbs; if
   * the query call itself returns false, nothing changes and the panel stays usable for manual
   * entry.
   */
  private void buttonRecheck_actionPerformed() {
    TerminalResultRecheck r = new TerminalResultRecheck();
    boolean ok;
    if (refund) {
      ok = TerminalUtilities.recheckRefund(resInOut.recheckCode, amountAbs, r);
    } else {
      ok = TerminalUtilities.recheckPay(resInOut.recheckCode, amountAbs, r);
    }
    if (!ok) return;

    // Set before the outcome check so the cancel below closes without the confirmation question in
    // doCancel.
    dataIsReadFromTerminal = true;
    if (!r.successTransaction) {
      TngSwing.msgWarning(Nat.x("Transakcia nebola vykonaná"));
      dlgCancelAction();
      return;
    }

    // if success, fill (overwrite values)
    jTid.setText(r.terminalId);
    jAc.setText(r.authCode);
    jKartaDruh.setText(r.cardBrand);
    jKartaKod.setText(r.cardCode);
    resInOut.terminalId = r.terminalId;
    resInOut.authCode = r.authCode;
    resInOut.cardBrand = r.cardBrand;
    resInOut.cardCode = r.cardCode;
    resInOut.pinUsed = r.pinUsed;
    // The amount reported by the terminal replaces the caller's value; PanelRefundToCardSolo
    // prefers it over the entered amount.
    resInOut.amount = r.amount;

    resInOut.success = true;
    TngSwing.msgInfo(Nat.x("Transakcia bola overená ako úspešná"));
    dlgOkAction();
  }

  @Override
  public boolean doCancel() throws Exception {
    if (dataIsReadFromTerminal) return true;
    else return TngSwing.msgAsk(Nat.x("Naozaj sa transakcia nevykonala?"));
  }

  @Override
  public boolean doSave() throws Exception {
    if (dataIsReadFromTerminal) return true;

    if (jTid.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte terminál ID"), jTid);
    if (jAc.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte autorizačný kód"), jAc);
    if (jKartaDruh.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte druh karty"), jKartaDruh);
    if (jKartaKod.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte kód karty"), jKartaKod);
    String kartaKod = jKartaKod.getText();
    // The code must contain at least one '*', so "1234****5678" passes while a full
    // "1234567812345678" is rejected.
    if (kartaKod.indexOf('*') < 0) return TngSwing.msgNovalid(Nat.x("V kóde karty musí byť znak '*'"), jKartaKod);

    // The first condition always holds here because of the early return above, so the result
    // depends only on manager access.
    if (!dataIsReadFromTerminal && !KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) return false; // manual usage ok only for manager

    resInOut.terminalId = jTid.getText();
    resInOut.authCode = jAc.getText();
    resInOut.cardBrand = jKartaDruh.getText();
    resInOut.cardCode = jKartaKod.getText();

    // Manual entry leaves resInOut.amount and pinUsed as they were.
    resInOut.success = true;
    return true;
  }

  private void setData(TerminalResultPay res, BigDecimal amount) {
    resInOut = res;
    // The sign picks the direction: for -12.50, refund becomes true and 12.50 is shown with the
    // label for a refund amount.
    refund = amount.signum() < 0;
    amountAbs = amount.abs();
    jSuma.setBigDecimal(amountAbs);
    jLabelSuma.setText(refund ? Nat.x("Suma vrátenia") : Nat.x("Suma platby"));
    // Values already known from the original attempt are filled in and locked; null ones stay
    // editable for manual entry.
    setTid(res.terminalId);
    setAc(res.authCode);
    // Card brand always starts empty, so the operator or the terminal must supply it.
    jKartaDruh.setText(null);
  }

  private void setTid(String tid) {
    if (tid != null) {
      jTid.setText(tid);
      jTid.setReadOnly(true);
    }
  }

  private void setAc(String ac) {
    if (ac != null) {
      jAc.setText(ac);
      jAc.setReadOnly(true);
    }
  }

  /**
   * The outcome is reported only through resInOut; any exception, including one from construction,
   * is shown to the user instead of being thrown.
   */
  public static void runModal(TerminalResultPay resInOut, BigDecimal amount) {
    try {
      PanelPlatbaRecheck p = new PanelPlatbaRecheck();
      p.setData(resInOut, amount);
      WindowDialog.runModal(p, 19);
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

}
