/*
 * Modal panel that takes a card payment amount and optional cashback and validates the amount
 * against the remaining sum for this payment type. It then asks the terminal to charge the card.
 * runModal checks the terminal, fills the panel through setData and shows the dialog, while doSave
 * starts the payment into the panel's res object. After the dialog closes, runModal offers a
 * recheck for a failed attempt carrying a recheckCode and copies a successful authorization into
 * the VoucherPlatba.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import kasa.KasaUtilities;
import kasa.TerminalUtilities;
import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

public class PanelPlatbaCardPay extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelLimit = new TngLabel();
	private final TngLabel jLabelPlatba = new TngLabel();
	private final TngTextFieldBigDecimal jSumaWithoutCashback = new TngTextFieldBigDecimal();
	private final TngButton buttonCashback = new TngButton();
	private final TngTextFieldBigDecimal jCashback = new TngTextFieldBigDecimal();

	/**
	 * These three fields are set only by setData, which runModal calls before showing the dialog;
	 * doSave relies on all three being set.
	 */
	private VoucherPlatba platba;
	private BigDecimal sumaLimit;		//celkova zostavajuca suma
	private String vs;

	public PanelPlatbaCardPay() throws Exception {
		jbInit();
	}
	
	private void jbInit() throws Exception {
		this.setSize(new Dimension(300, 60));
		this.setLayout(gridBagLayout1);
		//
		jLabelLimit.setText("?");
		jLabelPlatba.setText(Nat.x("Platba"));
		//
		this.add(jLabelLimit, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
		//
		this.add(jLabelPlatba, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jSumaWithoutCashback, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		//
		this.add(buttonCashback, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(jCashback, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//
		jLabelLimit.changeFontRelative(Font.BOLD, 1.1F);
		//
		jSumaWithoutCashback.setFieldSize('+', 11, 2);
		jSumaWithoutCashback.setMinDecimals(2);
		jSumaWithoutCashback.setColumns(12);
		//
		jCashback.setFieldSize('+', 11, 2);
		jCashback.setMinDecimals(2);
		jCashback.setColumns(12);		
		// Cashback cannot be typed. It is set only by setData and by the dialog behind the F5
		// Cashback button.
		jCashback.setReadOnly(true);
		//
		buttonCashback.setText(Nat.x("Cashback"));
		buttonCashback.setHitKey(KeyEvent.VK_F5);
		buttonCashback.setIcon(Icons.getIcon("icon_money.png"));
		buttonCashback.addActionListener(e -> buttonCashback_actionPerformed());
	}

	//==============================================================================

	private void buttonCashback_actionPerformed() {
		if (TerminalUtilities.canCashback()==false) {
			TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje Cashback"));
			return;
		}
		//
		AtomicReference<BigDecimal> cashback = new AtomicReference<>();
		// The current cashback seeds the dialog. The field is updated only when
		// PanelCashback.runModal returns true, so a declined dialog keeps the old value.
		cashback.set(jCashback.getBigDecimal());
		//
		if (PanelCashback.runModal(cashback)==true) {
			jCashback.setBigDecimal(cashback.get());
		}
	}

	//==============================================================================

	@Override
	public boolean doSave() throws Exception {
		BigDecimal sumaWithoutCashback = jSumaWithoutCashback.getBigDecimal();
		if (sumaWithoutCashback.signum()==0) return TngSwing.msgNovalid(Nat.x("Zadajte platbu"), jSumaWithoutCashback);
		if (sumaWithoutCashback.signum()<0) return TngSwing.msgNovalid(Nat.x("Platba musí byť kladná"), jSumaWithoutCashback);
		// The limit applies to the amount without cashback, and cashback is added afterwards.
		// Example: with a limit of 30.00, a payment of 25.00 plus cashback of 10.00 passes, and
		// 35.00 goes to the terminal.
		if (sumaLimit.compareTo(sumaWithoutCashback)<0) {
			String msg = Nat.x("Suma platby presiahla zostávajúcu sumu %1 pre tento druhu platby", TngUtilities.numberToString(this.sumaLimit));
			return TngSwing.msgNovalid(msg, jSumaWithoutCashback);
		}
		//
		BigDecimal cashback = jCashback.getBigDecimal();
		if (cashback.signum()<0) return TngSwing.msgNovalid(Nat.x("Cashback musí byť kladný"), jCashback);
		//
		platba.suma = sumaWithoutCashback.add(cashback);
		platba.cashback = KasaUtilities.zeroToNull(cashback);
		//
		TerminalUtilities.payFromCard(platba.suma, platba.cashback, vs, res);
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
		// The amount field uses getSumaWithoutCashback because doSave stores the total including
		// cashback in suma.
		jSumaWithoutCashback.setBigDecimal(platba.getSumaWithoutCashback());
		jCashback.setBigDecimal(platba.cashback);
		//
		jLabelLimit.setText(Nat.x("Zostávajúca suma pre platbu tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
		setOptimalSize();
	}
	
	public static boolean runModal(final VoucherPlatba platba, final BigDecimal sumaLimit, final String vs) {
		// Any Throwable from the terminal check, the constructor or the dialog is shown through
		// exceptionShow, and the method then returns false.
		try {
			// Stops before the panel is built when checkTerminal reports false.
			if (TerminalUtilities.checkTerminal()==false) return false;
			//
			PanelPlatbaCardPay p = new PanelPlatbaCardPay();
			p.setData(platba, sumaLimit, vs);
			// A false dialog result returns at once, without reading res or calling
			// setTerminalAutorization.
			if (WindowDialog.runModal(p, 19)==false) return false;
			//
			TerminalResultPay res = p.res;
			// kontrola, ci sa neopakuje predchadzajuci nespechnut pokus
			if (res.success==false && res.recheckCode!=null) {
				// The recheck receives res and the voucher amount. res.success is tested only
				// after this call, so any change the recheck makes to res is taken into account.
				PanelPlatbaRecheck.runModal(res, platba.getAmount());
			}
			//
			if (res.success==true) {
				platba.setTerminalAutorization(res);
				// An amount reported by the terminal replaces the entered total on the voucher.
				if (res.amount!=null) platba.suma = res.amount;
			}
			return res.success;
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
