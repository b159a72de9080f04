/*
 * Text field that upper-cases what is typed and holds at most maxLength characters.
 */
package kasa.swing.component;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class TngTextFieldUpperCase extends JTextField
{
	public TngTextFieldUpperCase(int maxLength) {
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				// Insertions go through replace with nothing removed, so typing and pasting share
				// the upper-casing and the length cap.
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {
				String s = text==null ? "" : text.toUpperCase();
				// Room left once the replaced characters are gone. E.g. maxLength 50 with 48
				// characters held, 2 selected and "abcde" pasted: free = 50 - 48 + 2 = 4, so
				// "ABCD" goes in. The rest is dropped silently.
				int free = maxLength - fb.getDocument().getLength() + length;
				// Math.max(0, …) keeps substring from getting a negative end when free is below
				// zero; the selected text is still removed.
				fb.replace(offset, length, s.substring(0, Math.max(0, Math.min(free, s.length()))), attr);
			}
		});
	}

	/**
	 * Text of only spaces counts as empty.
	 */
	public boolean isEmpty() {
		return getText().trim().isEmpty();
	}

	public void setReadOnly(boolean readOnly) {
		setEditable(!readOnly);
	}
}
