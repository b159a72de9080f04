/*
 * Carries the outcome of a UniKasa cheque reservation: the cheque's amount and its issuer.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultUnikasa
{
	public boolean success;
	public String authCode;
	public String issuer;
	public BigDecimal amount;

	public void clear() {
		success = false;
		authCode = null;
		issuer = null;
		amount = null;
	}
}
