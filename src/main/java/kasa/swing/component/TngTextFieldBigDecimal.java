/*
 * Field for a decimal number: input limited by setFieldSize (sign, integer digits, decimals),
 * ',' or '.' as separator, shown with at least setMinDecimals decimals.
 */
package kasa.swing.component;

import java.awt.Toolkit;
import java.math.BigDecimal;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import kasa.library.TngUtilities;

public class TngTextFieldBigDecimal extends JTextField
{
	private Pattern pattern;
	private int minDecimals;

	public TngTextFieldBigDecimal() {
		setHorizontalAlignment(RIGHT);
		setFieldSize('-', 15, 6);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				replace(fb, offset, 0, text, attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {
				String s = fb.getDocument().getText(0, fb.getDocument().getLength());
				s = s.substring(0, offset) + (text==null ? "" : text) + s.substring(offset + length);
				if (pattern.matcher(s).matches()) fb.replace(offset, length, text, attr);
				else Toolkit.getDefaultToolkit().beep();
			}
		});
	}

	/** sign '+' allows no minus sign, '-' allows one; at most digits integer digits and decimals decimals. */
	public void setFieldSize(char sign, int digits, int decimals) {
		pattern = Pattern.compile((sign=='-' ? "-?" : "") + "\\d{0," + digits + "}"
				+ (decimals>0 ? "([.,]\\d{0," + decimals + "})?" : ""));
	}

	public void setMinDecimals(int minDecimals) {
		this.minDecimals = minDecimals;
	}

	public void setReadOnly(boolean readOnly) {
		setEditable(!readOnly);
	}

	/** The value; zero when the field holds no digit. */
	public BigDecimal getBigDecimal() {
		String s = getText().trim().replace(',', '.');
		if (s.chars().noneMatch(Character::isDigit)) return BigDecimal.ZERO;
		return new BigDecimal(s);
	}

	/** Shows the value (null clears the field). */
	public void setBigDecimal(BigDecimal value) {
		setText(value==null ? "" : TngUtilities.shrinkDecimals(value, minDecimals).toPlainString());
	}
}
