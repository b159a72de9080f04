/*
 * Icons shipped in the resources under /kasa/swing/icons.
 */
package kasa.swing;

import javax.swing.ImageIcon;

public class Icons
{
	public static ImageIcon getIcon(String name) {
		return new ImageIcon(Icons.class.getResource("/kasa/swing/icons/" + name));
	}
}
