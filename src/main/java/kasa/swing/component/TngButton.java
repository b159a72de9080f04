/*
 * Button that a key anywhere in its window can click (setHitKey).
 */
package kasa.swing.component;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.KeyStroke;

public class TngButton extends JButton
{
	/** The key (e.g. KeyEvent.VK_F5) clicks the button anywhere in its window. */
	public void setHitKey(int keyCode) {
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), "hitKey");
		getActionMap().put("hitKey", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doClick();
			}
		});
	}
}
