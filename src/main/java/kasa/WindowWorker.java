/*
 * Runs a task on a worker thread behind a modal window with a title, closes the window when the
 * task ends and rethrows the task's failure. Works when called on the event thread (the modal
 * window blocks there) and off it (the calling thread runs the task while the window shows).
 */
package kasa;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

import kasa.swing.TngSwing;

public class WindowWorker
{
  public interface Task
  {
    void run() throws Exception;
  }

  public static void execute(String title, Task task) throws Exception
  {
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    bar.setPreferredSize(new Dimension(400, 20));
    run(title, bar, task);
  }

  /**
   * Shows content in a modal window titled title while task runs outside the event thread.
   */
  static void run(String title, JComponent content, Task task) throws Exception
  {
    JDialog[] dialog = new JDialog[1];
    Throwable[] failure = new Throwable[1];
    Runnable work = () -> {
      try {
        task.run();
      }
      catch (Throwable e) {
        failure[0] = e;
      }
      finally {
        // Queued after the showing, so it runs inside the modal window's event loop.
        EventQueue.invokeLater(() -> dialog[0].dispose());
      }
    };
    Runnable show = () -> {
      Window owner = TngSwing.owner();
      dialog[0] = new JDialog(owner, title, JDialog.ModalityType.APPLICATION_MODAL);
      dialog[0].setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      ((JComponent) dialog[0].getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      dialog[0].add(content);
      dialog[0].pack();
      dialog[0].setLocationRelativeTo(owner);
      dialog[0].setVisible(true);
    };
    if (EventQueue.isDispatchThread()) {
      new Thread(work, "WindowWorker").start();
      show.run();
    }
    else {
      EventQueue.invokeLater(show);
      work.run();
    }
    if (failure[0] instanceof Exception e)
      throw e;
    if (failure[0] != null)
      throw new Exception(failure[0]);
  }
}
