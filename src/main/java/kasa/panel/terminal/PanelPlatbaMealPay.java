/*
 * Modal panel for paying with a meal card. The user enters a positive amount no greater than the
 * remaining sum, and doSave asks the terminal to charge it into the panel's res object. runModal
 * refuses negative amounts first, then checks the terminal and shows the dialog. It offers a
 * recheck for a failed attempt carrying a recheckCode and stores the authorization when res
 * reports success.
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

public class PanelPlatbaMealPay extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelLimit = new TngLabel();
	private final TngLabel jLabelSuma = new TngLabel();
	private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

	private VoucherPlatba platba;
	private BigDecimal sumaLimit;		//celkova zostavajuca suma
	private String vs;

	public PanelPlatbaMealPay() throws Exception {
		jbInit();
	}
	
	private void jbInit() throws Exception {
		this.setSize(new Dimension(150, 44));
		this.setLayout(gridBagLayout1);
		//
		jLabelLimit.setText("?");
		jLabelSuma.setText(Nat.x("Platba"));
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
		jSuma.setFieldSize('+', 11, 2);
		jSuma.setMinDecimals(2);
		jSuma.setColumns(12);
	}

	//==============================================================================

	@Override
	public boolean doSave() throws Exception {
		BigDecimal suma = jSuma.getBigDecimal();
		if (suma.signum()==0) return TngSwing.msgNovalid(Nat.x("Zadajte platbu"), jSuma);
		if (suma.signum()<0) return TngSwing.msgNovalid(Nat.x("Platba musí byť kladná"), jSuma);
		// Equal values pass, since only a negative compareTo fails. With 40.00 remaining, 40.00 is
		// accepted and 40.01 is rejected.
		if (sumaLimit.compareTo(suma)<0) {
			String msg = Nat.x("Suma platby presiahla zostávajúcu sumu %1 pre tento druhu platby", TngUtilities.numberToString(this.sumaLimit));
	 		return TngSwing.msgNovalid(msg, jSuma);
		}
		//
		platba.suma = suma;
		// Meal payments carry no cashback, so any earlier value is cleared before the terminal
		// call.
		platba.cashback = null;
		//
		TerminalUtilities.payFromMeal(platba.suma, vs, res);
		return true;
	}

	//==============================================================================

	private final TerminalResultPay res = new TerminalResultPay();			

	private void setData(VoucherPlatba platba, BigDecimal sumaLimit, String vs) {
		this.platba = platba;
		this.sumaLimit = sumaLimit;
		this.vs = vs;
		//
		setTitle(platba.getName());
		// Prefills with the whole stored suma, since no cashback is split off here.
		jSuma.setBigDecimal(platba.suma);
		//
		jLabelLimit.setText(Nat.x("Maximálna zostávajúca suma pre platbu je %1", TngUtilities.numberToString(sumaLimit)));
		setOptimalSize();
	}

	public static boolean runModal(final VoucherPlatba platba, final boolean negative, final BigDecimal sumaLimit, String vs) {
		try {
			// A negative payment is refused at once with a warning whose return value becomes the
			// result, so no terminal check or dialog follows.
			if (negative) return TngSwing.msgWarning(Nat.x("Nie je možné vrátiť sumu na stravnú kartu"));
			if (TerminalUtilities.checkTerminal()==false) return false;
			//
			PanelPlatbaMealPay p = new PanelPlatbaMealPay();
			p.setData(platba, sumaLimit, vs);
			// A false dialog result ends here without touching the voucher.
			if (WindowDialog.runModal(p, 19)==false) return false;
			//
			TerminalResultPay res = p.res;
			// kontrola, ci sa neopakuje predchadzajuci nespechnut pokus
			if (res.success==false && res.recheckCode!=null) {
				PanelPlatbaRecheck.runModal(res, platba.getAmount());
			}						
			//
			if (res.success==true) {
				// Only the authorization is copied; res.amount is not applied to the voucher.
				platba.setTerminalAutorization(res);
			}
			return res.success;
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
