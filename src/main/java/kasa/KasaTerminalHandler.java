/*
 * The register's side of the payment terminal: stores the terminal's receipts, prints them on the
 * register's printer, asks the cashier the terminal's questions and shows its errors.
 */
package kasa;

import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import kasa.device.TerminalDocument;
import kasa.device.TerminalHandler;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngSwing;

public class KasaTerminalHandler implements TerminalHandler
{

  @Override
  public void saveDocument(TerminalDocument document) throws Exception
  {
    TerminalUtilities.saveDocumentAndCommit(document);
  }

  @Override
  public String doPrint(String document, boolean feed)
  {
    try {
      FiskalUtilities.fiskalPrintText(document, feed ? 4 : 0);
      return null;
    }
    catch (Throwable e) {
      return TngUtilities.exceptionText(e);
    }
  }

  @Override
  public void doPrintImmediate(String document, long timeEnds) throws Exception
  {
    FiskalUtilities.fiskalPrintText(document, 4);
  }

  /**
   * One button per option; the question closes itself at timeEnds and then gives 0
   */
  @Override
  public char doAsk(String question, String[] options, String keys, long timeEnds)
  {
    int chosen = TngSwing.runOnEdt(() -> {
      JOptionPane pane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options);
      JDialog dialog = pane.createDialog(TngSwing.owner(), Nat.x("Platobný terminál"));
      Timer timer = new Timer((int)Math.max(1, timeEnds - System.currentTimeMillis()), e -> dialog.dispose());
      timer.setRepeats(false);
      timer.start();
      dialog.setVisible(true);
      timer.stop();
      return Arrays.asList(options).indexOf(pane.getValue());
    });
    if (chosen < 0 || System.currentTimeMillis() > timeEnds)
      return 0;
    return keys.charAt(chosen);
  }

  @Override
  public void doError(Throwable e)
  {
    TngSwing.exceptionShow(e);
  }

  @Override
  public void doError(String error)
  {
    TngSwing.msgError(error);
  }

  @Override
  public boolean noPrintPay()
  {
    return KasaShare.config.terminalNoPrintPay;
  }

}
