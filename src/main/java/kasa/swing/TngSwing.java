/*
 * Message, question and text dialogs. Each runs on the event thread and waits for the user, so
 * any thread may call them (the terminal calls them from its worker thread).
 */
package kasa.swing;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import kasa.library.Nat;
import kasa.library.TngUtilities;

public class TngSwing
{
	/** Runs the code on the event thread and waits for its result. */
	public static <T> T runOnEdt(Supplier<T> code) {
		if (EventQueue.isDispatchThread()) return code.get();
		AtomicReference<T> r = new AtomicReference<>();
		try {
			EventQueue.invokeAndWait(() -> r.set(code.get()));
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException re) throw re;
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		return r.get();
	}

	/** The window a new dialog belongs to: the active one, else the last one showing. */
	public static Window owner() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (w!=null) return w;
		for (Window x : Window.getWindows()) if (x.isShowing()) w = x;
		return w;
	}

	private static boolean message(String text, String title, int type) {
		runOnEdt(() -> { JOptionPane.showMessageDialog(owner(), text, title, type); return null; });
		return false;
	}

	public static void msgInfo(String text) {
		message(text, Nat.x("Informácia"), JOptionPane.INFORMATION_MESSAGE);
	}

	public static boolean msgWarning(String text) {
		return message(text, Nat.x("Upozornenie"), JOptionPane.WARNING_MESSAGE);
	}

	public static boolean msgError(String text) {
		return message(text, Nat.x("Chyba"), JOptionPane.ERROR_MESSAGE);
	}

	public static boolean msgAsk(String text) {
		Object[] options = {Nat.x("Áno"), Nat.x("Nie")};
		return runOnEdt(() -> JOptionPane.showOptionDialog(owner(), text, Nat.x("Otázka"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0])==0);
	}

	/** Warns that the field's value is not valid and moves the focus to it; returns false. */
	public static boolean msgNovalid(String text, JComponent field) {
		msgWarning(text);
		runOnEdt(() -> field.requestFocusInWindow());
		return false;
	}

	public static void exceptionShow(Throwable e) {
		if (e instanceof TngMsgException) {
			msgError(e.getMessage());
			return;
		}
		TngUtilities.exceptionLog(e);
		msgError(TngUtilities.exceptionText(e));
	}

	/** Shows the text read-only in a scrollable area of w x h pixels. */
	public static void textShow(String title, String text, int w, int h, boolean unused) {
		runOnEdt(() -> {
			JTextArea area = new JTextArea(text);
			area.setEditable(false);
			area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
			area.setCaretPosition(0);
			JScrollPane scroll = new JScrollPane(area);
			scroll.setPreferredSize(new Dimension(w, h));
			JOptionPane.showMessageDialog(owner(), scroll, title, JOptionPane.PLAIN_MESSAGE);
			return null;
		});
	}
}
