/*
 * Modal panel for paying a UniKasa cheque. OK reserves the scanned cheque on the terminal (a failed
 * reservation keeps the panel open). A reserved cheque becomes a new voucher with one item for the
 * cheque's amount, named with its issuer, paid and saved through PanelUloz.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;
import kasa.WindowDialog;
import kasa.device.TerminalResultUnikasa;
import kasa.library.Nat;
import kasa.panel.PanelUloz;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldUpperCase;

/**
 * OK closes the dialog only after the terminal has reserved the cheque. runModal then reads the
 * reserved amount and issuer from res to build the sale.
 */
public class PanelUnikasa extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelKod = new TngLabel();
	private final TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(50);

	/**
	 * Filled by reserveUnikasa during doSave. It is read after the dialog returns, so it must hold
	 * the last successful reservation.
	 */
	private final TerminalResultUnikasa res = new TerminalResultUnikasa();

	public PanelUnikasa() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(300, 30));
		this.setLayout(gridBagLayout1);
		setTitle(Nat.x("UniKasa"));
		//
		jLabelKod.setText(Nat.x("Čiarový kód poukážky"));
		//
		this.add(jLabelKod, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(jKod, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//
		jKod.setColumns(20);
		setOptimalSize();
	}

	//==============================================================================

	@Override
	public boolean doSave() throws Exception {
		// An empty code warns, moves the focus to the field and returns false, so the dialog stays
		// open.
		if (jKod.isEmpty()) return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód poukážky"), jKod);
		// A failed reservation returns false and keeps the dialog open for another scan; only true
		// closes it with OK.
		return TerminalUtilities.reserveUnikasa(jKod.getText(), res);
	}

	//==============================================================================

	public static boolean runModal() {
		try {
			// Checks run in order: the right to sell, then a usable terminal, then UniKasa
			// support. Each failure ends without opening the panel.
			if (KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)==false) return false;
			if (TerminalUtilities.checkTerminal()==false) return false;
			// msgWarning always returns false, so this line shows the warning and returns false in
			// one step.
			if (TerminalUtilities.canUnikasa()==false) return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje UniKasa"));
			//
			PanelUnikasa p = new PanelUnikasa();
			// Cancel or closing the window sells nothing and builds no voucher.
			if (WindowDialog.runModal(p, 19)==false) return false;
			//
			VoucherTovar t = new VoucherTovar();
			// With issuer null the item is named plain UniKasa; otherwise the issuer is appended
			// to the name.
			t.nazov = p.res.issuer==null ? Nat.x("UniKasa") : Nat.x("UniKasa %1", p.res.issuer);
			Voucher voucher = new Voucher();
			VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, voucher.censkup);
			// Quantity one at the cheque's amount, so calcSuma gives a voucher total equal to that
			// amount.
			vi.setCenaForMobileAbon(p.res.amount, BigDecimal.ZERO);
			voucher.add(vi);
			voucher.suma = voucher.calcSuma();
			// The result is whether PanelUloz paid and saved the new voucher.
			return PanelUloz.runModalNew(voucher);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
