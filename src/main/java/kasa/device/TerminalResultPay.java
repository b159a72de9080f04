/*
 * Carries the outcome of a terminal payment or refund. The panels read success, recheckCode and
 * amount from it after their dialog closes.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultPay
{
	public boolean success;
	public String terminalId;
	public String authCode;
	public String cardBrand;
	public String cardCode;
	public Boolean pinUsed;		//true if PIN was required for payment
	public BigDecimal amount;
	public String recheckCode;

	/**
	 * Resets every field, so a reused instance keeps nothing from an earlier attempt.
	 */
	public void clear() {
		success = false;
		terminalId = null;
		authCode = null;
		cardBrand = null;
		cardCode = null;
		pinUsed = null;
		amount = null;
		recheckCode = null;
	}
}
