/*
 * Carries the outcome of a mobile top-up reservation.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultMobile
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
