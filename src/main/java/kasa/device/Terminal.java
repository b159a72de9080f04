/*
 * Defines the contract for a payment terminal device: open before use and close afterwards, with
 * capability flags telling callers which operations the device supports. Each operation reports
 * its outcome by filling a caller-supplied result object rather than returning one. Payments,
 * refunds, reverts, mobile, abon and unikasa reservations and rechecks all take a Consolable next
 * to their result object.
 */
package kasa.device;

import java.math.BigDecimal;

public interface Terminal
{
	public boolean isOpened();
	public void open() throws Exception;	
	public void close();	

	public String	getName();
	/**
	 * Capability flags pair with the operations below. The card payment panel tests cashback
	 * support through TerminalUtilities.canCashback before opening its cashback dialog.
	 */
	public boolean	canLinkAC();
	public boolean	canLinkAVAS();	
	public boolean	canCashback();	
	public boolean	canRefundSolo();
	public boolean	canPayMeal();
	public boolean	canUnikasa();
	public boolean	canMobile();
	public boolean	canMobileSolo();
	public boolean	canAbon();	
	public boolean	canLastTransaction();		
	public boolean	canActualize();		
	public String 	getInfo();
	
	public void	reportDX(TerminalResultCmd res, Consolable con);
	public void	reportDZ(TerminalResultCmd res, Consolable con);
	public void	testLinkAC(TerminalResultCmd res, Consolable con);
	public void	testLinkAVAS(TerminalResultCmd res, Consolable con);
	public void lastTransaction(TerminalResultCmd res, Consolable con);
	public void actualize(TerminalResultCmd res, Consolable con);
	public void endSession();
	public void abortSession();
	public boolean needRealize();
	public void realize(TerminalResultCmd res, Consolable con);
	public void unrealize(Consolable con);
	public void saveDocumentsAvas() throws Exception;

	/**
	 * Payment and cashback are separate arguments. cardRefund and mealPay have no cashback
	 * argument, and the revert methods identify the earlier transaction by its auth code together
	 * with its amount.
	 */
	public void cardPay(BigDecimal sumaPay, BigDecimal sumaCashback, String vs, TerminalResultPay res, Consolable con);
	public void cardRefund(BigDecimal sumaRefund, String vs, TerminalResultPay res, Consolable con);
	public void cardRefundSolo(BigDecimal sumaRefund, TerminalResultPay res, Consolable con);
	public void mealPay(BigDecimal sumaPay, String vs, TerminalResultPay res, Consolable con);
	public void cardRevert(String authCode, BigDecimal suma, TerminalResultCmd res, Consolable con);
	public void mealRevert(String authCode, BigDecimal suma, TerminalResultCmd res, Consolable con);

	public void mobileReserve(String barcode, TerminalResultMobile res, Consolable con);
	public void mobileRevert(String barcode, String authCode, TerminalResultCmd res, Consolable con);
	public void mobileSolo(String provider, BigDecimal amount, TerminalResultMobile res, Consolable con);

	public void abonReserve(String barcode, TerminalResultAbon res, Consolable con);
	public void abonRevert(String barcode, String authCode, TerminalResultCmd res, Consolable con);

	public void unikasaReserve(String barcode, TerminalResultUnikasa res, Consolable con);

	/**
	 * Rechecks fill a TerminalResultRecheck, which keeps recheck success apart from transaction
	 * success.
	 */
	public void recheckPay(String recheckCode, BigDecimal suma, TerminalResultRecheck res, Consolable con);
	public void recheckRefund(String recheckCode, BigDecimal suma, TerminalResultRecheck res, Consolable con);
}
