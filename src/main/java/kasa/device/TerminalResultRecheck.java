/*
 * Carries the outcome of rechecking an earlier terminal operation. successRecheck and
 * successTransaction are held apart, next to the card and authorization details of the checked
 * transaction.
 */
package kasa.device;

import java.math.BigDecimal;

public class TerminalResultRecheck
{
	public boolean successRecheck;
	public boolean successTransaction;
	public String terminalId;
	public String authCode;
	public String cardBrand;
	public String cardCode;
	public Boolean pinUsed;		//true if PIN was required for payment
	public BigDecimal amount;

	public void clear() {
		successRecheck = false;
		successTransaction = false;
		terminalId = null;
		authCode = null;
		cardBrand = null;
		cardCode = null;
		pinUsed = null;
		amount = null;
	}
}
