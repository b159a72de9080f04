/*
 * Editable combo box: a value from the list or any typed text.
 */
package kasa.swing.component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class TngComboBoxEditable<T> extends JComboBox<T>
{
	public TngComboBoxEditable() {
		setEditable(true);
	}

	public void initModel(T[] items) {
		setModel(new DefaultComboBoxModel<>(items));
	}

	/** Sets the editor text (null gives an empty one). */
	public void setText(String text) {
		getEditor().setItem(text==null ? "" : text);
	}

	/** The text in the editor. */
	public String getText() {
		Object o = getEditor().getItem();
		return o==null ? "" : o.toString();
	}

	public boolean isEmpty() {
		return getText().trim().isEmpty();
	}
}
