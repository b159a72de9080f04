/*
 * Modal panel for a mobile top-up. The first OK reserves the top-up of the scanned barcode on the
 * terminal and keeps the panel open with the amount the terminal sent; the next OK accepts it, and
 * Cancel reverts the reservation. An accepted top-up becomes a new voucher with one item for that
 * amount, paid and saved through PanelUloz.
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

	public PanelMobile() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(300, 60));
		this.setLayout(gridBagLayout1);
		setTitle(Nat.x("Dobitie mobilu"));
		//
		jLabelInfo.setText(Nat.x("Načítajte čiarový kód dobitia"));
		jLabelKod.setText(Nat.x("Čiarový kód"));
		jLabelSuma.setText(Nat.x("Suma dobitia"));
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
		if (TerminalUtilities.reserveMobile(jKod.getText(), res)) {
			barcode = jKod.getText();
			jKod.setReadOnly(true);
			jSuma.setBigDecimal(res.amount);
			jLabelInfo.setText(Nat.x("Potvrďte sumu dobitia tlačidlom OK"));
		}
		return false;
	}

	@Override
	public boolean doCancel() throws Exception {
		// the customer declined the reserved amount
		if (barcode!=null) {
			TerminalUtilities.revertMobile(barcode, res.authCode);
			TerminalUtilities.endSession();
		}
		return true;
	}

	//==============================================================================

	public static boolean runModal() {
		try {
			if (TerminalUtilities.isMobilePossible()==false) return false;
			//
			PanelMobile p = new PanelMobile();
			if (WindowDialog.runModal(p, 19)==false) return false;
			//
			VoucherTovar t = new VoucherTovar();
			t.nazov = Nat.x("Dobitie mobilu");
			t.tovskup = KasaShare.config.tovskupMobile;
			Voucher voucher = new Voucher();
			VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, voucher.censkup);
			vi.setCenaForMobileAbon(p.res.amount, BigDecimal.ZERO);
			voucher.add(vi);
			voucher.suma = voucher.calcSuma();
			return PanelUloz.runModalNew(voucher);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
