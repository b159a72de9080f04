/*
 * Modal panel for a mobile top-up. The first OK reserves the top-up of the scanned barcode on the
 * terminal and keeps the panel open with the amount the terminal sent; the next OK accepts it, and
 * Cancel reverts the reservation. An accepted top-up becomes a new voucher with one item for that
 * amount, paid and saved through PanelUloz. PanelAbon is the same panel for Aircash Abon.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.device.TerminalResultMobile;
import kasa.library.Nat;
import kasa.panel.PanelUloz;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;
import kasa.swing.component.TngTextFieldUpperCase;

public class PanelMobile extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelInfo = new TngLabel();
	private final TngLabel jLabelKod = new TngLabel();
	private final TngLabel jLabelSuma = new TngLabel();
	private final TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(50);
	private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

	private final TerminalResultMobile res = new TerminalResultMobile();
	/** The barcode of the reservation; null until the terminal has reserved it. */
	private String barcode;
	private final String nazov;

	public PanelMobile() throws Exception {
		this(Nat.x("Dobitie mobilu"), Nat.x("dobitia"));
	}

	protected PanelMobile(String nazov, String coho) throws Exception {
		this.nazov = nazov;
		jbInit(coho);
	}

	private void jbInit(String coho) throws Exception {
		this.setSize(new Dimension(300, 60));
		this.setLayout(gridBagLayout1);
		setTitle(nazov);
		//
		jLabelInfo.setText(Nat.x("Načítajte čiarový kód %1", coho));
		jLabelKod.setText(Nat.x("Čiarový kód"));
		jLabelSuma.setText(Nat.x("Suma %1", coho));
		//
		this.add(jLabelInfo, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
		this.add(jLabelKod, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jKod, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//
		jLabelInfo.changeFontRelative(Font.BOLD, 1.1F);
		jKod.setColumns(20);
		jSuma.setFieldSize('+', 11, 2);
		jSuma.setMinDecimals(2);
		jSuma.setColumns(12);
		jSuma.setReadOnly(true);
		setOptimalSize();
	}

	//==============================================================================

	@Override
	public boolean doSave() throws Exception {
		// the reserved amount is accepted
		if (barcode!=null) return true;
		if (jKod.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"), jKod);
		// the first OK only reserves, the panel stays open to show the amount
		BigDecimal amount = reserve(jKod.getText());
		if (amount!=null) {
			barcode = jKod.getText();
			jKod.setReadOnly(true);
			jSuma.setBigDecimal(amount);
			jLabelInfo.setText(Nat.x("Potvrďte sumu tlačidlom OK"));
		}
		return false;
	}

	/** Reserves the barcode on the terminal; the reserved amount, or null when it failed. */
	protected BigDecimal reserve(String barcode) {
		return TerminalUtilities.reserveMobile(barcode, res) ? res.amount : null;
	}

	protected void revert(String barcode) {
		TerminalUtilities.revertMobile(barcode, res.authCode);
	}

	@Override
	public boolean doCancel() throws Exception {
		// the customer declined the reserved amount
		if (barcode!=null) {
			revert(barcode);
			TerminalUtilities.endSession();
		}
		return true;
	}

	//==============================================================================

	public static boolean runModal() {
		try {
			if (TerminalUtilities.isMobilePossible()==false) return false;
			return runModal(new PanelMobile(), KasaShare.config.tovskupMobile);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}

	/**
	 * Shows the panel; an accepted reservation goes to PanelUloz as a voucher with one item.
	 */
	protected static boolean runModal(PanelMobile p, String tovskup) throws Exception {
		if (WindowDialog.runModal(p, 19)==false) return false;
		//
		VoucherTovar t = new VoucherTovar();
		t.nazov = p.nazov;
		t.tovskup = tovskup;
		Voucher voucher = new Voucher();
		VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, voucher.censkup);
		vi.setCenaForMobileAbon(p.jSuma.getBigDecimal(), BigDecimal.ZERO);
		voucher.add(vi);
		voucher.suma = voucher.calcSuma();
		return PanelUloz.runModalNew(voucher);
	}
}
