/*
 * An error meant for the user as it stands: TngSwing.exceptionShow shows only its message.
 */
package kasa.swing;

public class TngMsgException extends Exception
{
	public TngMsgException(String message) {
		super(message);
	}
}
