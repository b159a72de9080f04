/*
 * Modal dialog that shows a TngPanel with OK and Cancel. OK (or Enter) runs the panel's doSave,
 * Cancel (Esc, closing the window) its doCancel; the dialog closes when that returns true, and
 * stays open when it returns false or throws (the error is shown).
 */
package kasa;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;

public class WindowDialog extends JDialog
{
  private boolean closedByOk;

  private WindowDialog(Window owner, TngPanel panel)
  {
    super(owner, panel.getTitle(), ModalityType.APPLICATION_MODAL);
    TngButton buttonOk = new TngButton();
    TngButton buttonCancel = new TngButton();
    buttonOk.setText(Nat.x("OK"));
    buttonCancel.setText(Nat.x("Zrušiť"));
    Runnable okAction = () -> close(true, panel::doSave);
    Runnable cancelAction = () -> close(false, panel::doCancel);
    buttonOk.addActionListener(e -> okAction.run());
    buttonCancel.addActionListener(e -> cancelAction.run());
    panel.setDialogActions(okAction, cancelAction);
    //
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(buttonOk);
    buttons.add(buttonCancel);
    JPanel content = new JPanel(new BorderLayout(0, 10));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
    content.add(panel, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    //
    getRootPane().setDefaultButton(buttonOk);
    getRootPane().registerKeyboardAction(e -> cancelAction.run(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e)
      {
        cancelAction.run();
      }
    });
    pack();
    setLocationRelativeTo(owner);
  }

  private void close(boolean ok, Callable<Boolean> panelAction)
  {
    try {
      if (!panelAction.call())
        return;
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
      return;
    }
    closedByOk = ok;
    dispose();
  }

  /**
   * Shows the panel in a modal dialog; true when it was closed by OK. flags: every caller passes
   * 19, nothing depends on it.
   */
  public static boolean runModal(TngPanel panel, int flags)
  {
    return TngSwing.runOnEdt(() -> {
      WindowDialog d = new WindowDialog(TngSwing.owner(), panel);
      d.setVisible(true);
      return d.closedByOk;
    });
  }
}
