/*
 * Modal panel for selling an Aircash Abon voucher: PanelMobile with the terminal's Abon reservation.
 */
package kasa.panel.terminal;

import java.math.BigDecimal;

import kasa.TerminalUtilities;
import kasa.device.TerminalResultAbon;
import kasa.library.Nat;
import kasa.swing.TngSwing;

/**
 * Reuses PanelMobile's two-step OK (reserve, then accept, or revert on Cancel) and only swaps the
 * terminal calls and the panel's title.
 */
public class PanelAbon extends PanelMobile
{
	/**
	 * Filled by reserveAbon in reserve and read by revert for the authorisation code.
	 * PanelMobile's own result object is private, so this one is kept here.
	 */
	private final TerminalResultAbon res = new TerminalResultAbon();

	public PanelAbon() throws Exception {
		super(Nat.x("Aircash Abon"), Nat.x("Aircash Abon"));
	}

	@Override
	protected BigDecimal reserve(String barcode) {
		return TerminalUtilities.reserveAbon(barcode, res) ? res.amount : null;
	}

	@Override
	protected void revert(String barcode) {
		TerminalUtilities.revertAbon(barcode, res.authCode);
	}

	public static boolean runModal() {
		try {
			if (TerminalUtilities.isAbonPossible()==false) return false;
			// Passes a null product group, so the voucher item gets no tovskup. The mobile top-up
			// uses the configured group instead.
			return runModal(new PanelAbon(), null);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
