/*
 * Modal panel for refunding to a card. The user enters a negative amount whose absolute value may
 * not exceed the remaining refundable sum, and doSave sends the positive counterpart to the
 * terminal into the panel's res object. runModal then offers a recheck for a failed attempt
 * carrying a recheckCode and records the authorization on success.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.TerminalUtilities;
import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

public class PanelPlatbaCardRefund extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelLimit = new TngLabel();
	private final TngLabel jLabelSuma = new TngLabel();
	private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

	private VoucherPlatba platba;
	private BigDecimal sumaLimit;		//celkova zostavajuca suma
	private String vs;

	public PanelPlatbaCardRefund() throws Exception {
		jbInit();
	}
	
	private void jbInit() throws Exception {
		this.setSize(new Dimension(300, 44));
		this.setLayout(gridBagLayout1);
		//
		jLabelLimit.setText("?");
		jLabelSuma.setText(Nat.x("Suma"));
		//
		this.add(jLabelLimit, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
		this.add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(jSuma, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//
		jLabelLimit.changeFontRelative(Font.BOLD, 1.1F);
		//
		jSuma.setFieldSize('-', 11, 2);
		jSuma.setMinDecimals(2);
		jSuma.setColumns(12);
	}

	//==============================================================================

	@Override
	public boolean doSave() throws Exception {
		BigDecimal suma = jSuma.getBigDecimal();
		if (suma.signum()==0) return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
		if (suma.signum()>0) return TngSwing.msgNovalid(Nat.x("Suma musí byť záporná"), jSuma);
		// Both sides are compared as absolute values, so the sign of sumaLimit does not matter.
		// With a limit of 50.00, an entry of -30.00 passes and -60.00 is rejected.
		if (sumaLimit.abs().compareTo(suma.abs())<0) {
			String msg = Nat.x("Suma vrátenia presiahla zostávajúcu sumu vrátenia %1 pre tento druhu platby", TngUtilities.numberToString(this.sumaLimit));
			return TngSwing.msgNovalid(msg, jSuma);
		}
		//
		platba.suma = suma;
		// A refund carries no cashback, so any earlier value is dropped.
		platba.cashback = null;
		//
		TerminalUtilities.refundToCard(platba.suma.negate(), vs, res);
		return true;
	}

	//==============================================================================

	private final TerminalResultPay res = new TerminalResultPay();			

	private void setData(VoucherPlatba platba, BigDecimal sumaLimit, String vs) {
		this.platba = platba;
		this.sumaLimit = sumaLimit;
		this.vs = vs;
		//
		setTitle(Nat.x("Vrátenie platby")+" "+platba.getName());
		jSuma.setBigDecimal(platba.suma);
		//
		jLabelLimit.setText(Nat.x("Zostávajúca suma pre vrátenie platby tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
		setOptimalSize();
	}

	public static boolean runModal(final VoucherPlatba platba, final BigDecimal sumaLimit, final String vs) {
		try {
			PanelPlatbaCardRefund p = new PanelPlatbaCardRefund();
			p.setData(platba, sumaLimit, vs);
			if (WindowDialog.runModal(p, 19)==false) return false;
			//
			TerminalResultPay res = p.res;
			// kontrola, ci sa neopakuje predchadzajuci nespechnut pokus
			if (res.success==false && res.recheckCode!=null) {
				// Same recheck flow as the card payment panel: res.success is tested only after
				// this call.
				PanelPlatbaRecheck.runModal(res, platba.getAmount());
			}						
			//
			if (res.success==true) {
				// Only the authorization is copied; unlike card payment, suma is not overwritten
				// from res.amount.
				platba.setTerminalAutorization(res);
			}
			return res.success;
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
