/*
 * Runs a standalone refund to a bank card, available only to managers. runModal first checks
 * access and terminal support, then shows the panel, whose doSave sends the entered amount to the
 * terminal and stores the outcome in the panel's own TerminalResultPay. If that result is
 * unsuccessful but carries a recheck code, PanelPlatbaRecheck is opened to settle it. The final
 * outcome is saved as a KARTA_REFUND message, using the terminal-reported amount when there is
 * one, and runModal returns whether the refund succeeded.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.MessageUtilities;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.WindowDialog;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

public class PanelRefundToCardSolo extends TngPanel {
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final TngLabel jLabelSuma = new TngLabel();
  private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  /**
   * Layout errors are shown to the user rather than thrown, so construction always completes.
   */
  public PanelRefundToCardSolo() {
    try {
      jbInit();
    } catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setSize(new Dimension(311, 74));
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Vrátenie sumy na bankovú kartu"));
    jLabelSuma.setText(Nat.x("Suma vrátenia"));
    jLabelSuma.setHorizontalAlignment(SwingConstants.RIGHT);
    jSuma.setFieldSize('+', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(10);
    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    setOptimalSize();
  }

  @Override
  public boolean doSave() throws Exception {
    // A zero amount such as 0.00 is rejected and focus goes back to the amount field.
    amount = jSuma.getBigDecimal();
    if (amount.signum() == 0) return TngSwing.msgNovalid(Nat.x("Zadajte sumu vrátenia"), jSuma);
    // The outcome is not read here; runModal inspects res after the dialog closes.
    TerminalUtilities.refundToCardSolo(amount, res);
    return true;
  }

  /**
   * Checks manager access first, then the terminal; if the terminal cannot refund on its own, a
   * warning is shown.
   */
  private static boolean isPossible() {
    if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) return false;
    if (!TerminalUtilities.checkTerminal()) return false;
    if (!TerminalUtilities.canRefundSolo()) return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje vrátenie sumy na bankovú kartu"));
    return true;
  }

  private final TerminalResultPay res = new TerminalResultPay();
  private BigDecimal amount;

  public static boolean runModal() {
    try {
      if (!isPossible()) return false;
      PanelRefundToCardSolo p = new PanelRefundToCardSolo();
      // A dialog closed without saving returns false and logs no message.
      if (!WindowDialog.runModal(p, 19)) return false;
      TerminalResultPay res = p.res;
      // A recheck happens only when the terminal reported no success but supplied a recheck code;
      // it may set res.success and res.amount.
      if (!res.success && res.recheckCode != null) PanelPlatbaRecheck.runModal(res, p.amount.negate());
      // For example, a recheck that reports 9.90 overrides an entered 10.00; without a reported
      // amount the entered one is logged.
      BigDecimal amountReal = res.amount != null ? res.amount : p.amount;
      if (res.success) {
        // The numeric argument is 0 on success and 2 on failure; the success text also includes
        // the authorization code.
        MessageUtilities.saveAndCommit("KARTA_REFUND", 0, Nat.x("Samostatné vrátenie sumy na bankovú kartu"), Nat.x("Vrátenie sumy %1 prebehlo úspešne, AC:%2", TngUtilities.price(amountReal), res.authCode), true);
      } else {
        MessageUtilities.saveAndCommit("KARTA_REFUND", 2, Nat.x("Samostatné vrátenie sumy na bankovú kartu"), Nat.x("Vrátenie sumy %1 neprebehlo úspešne", TngUtilities.price(amountReal)), true);
      }
      return res.success;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return false;
    }
  }
}
