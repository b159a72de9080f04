/*
 * Label whose font can be changed relative to the current one.
 */
package kasa.swing.component;

import java.awt.Font;

import javax.swing.JLabel;

public class TngLabel extends JLabel
{
	/** Font with the style (Font.BOLD, ...) and the size multiplied by factor. */
	public void changeFontRelative(int style, float factor) {
		Font f = getFont();
		setFont(f.deriveFont(style, f.getSize2D()*factor));
	}
}
