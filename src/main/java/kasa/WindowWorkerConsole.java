/*
 * WindowWorker whose window shows the lines the task writes to its Consolable.
 */
package kasa;

import java.awt.EventQueue;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kasa.device.Consolable;

public class WindowWorkerConsole
{
  public interface Task
  {
    void run(Consolable console) throws Exception;
  }

  public static void execute(String title, Task task) throws Exception
  {
    JTextArea area = new JTextArea(15, 60);
    area.setEditable(false);
    // The task runs off the event thread, so each line is appended through invokeLater. Moving the
    // caret to the end keeps the newest line in view.
    Consolable console = text -> EventQueue.invokeLater(() -> {
      area.append(text + "\n");
      area.setCaretPosition(area.getDocument().getLength());
    });
    WindowWorker.run(title, new JScrollPane(area), () -> task.run(console));
  }
}
