/*
 * Carries the outcome of an Aircash Abon reservation.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultAbon
{
	public boolean success;
	public String terminalId;
	public String authCode;
	public BigDecimal amount;

	public void clear() {
		success = false;
		terminalId = null;
		authCode = null;
		amount = null;
	}
}
