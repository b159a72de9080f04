/*
 * The voucher payment panel for a terminal that tops up a mobile on its own: before the paid
 * voucher is saved, the terminal tops up the item's operator (znacka) with the voucher's total,
 * and the voucher is saved only when that succeeds.
 */
package kasa.panel.terminal;

import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.device.TerminalResultMobile;
import kasa.panel.PanelUloz;
import kasa.swing.TngSwing;

public class PanelMobileSoloUloz extends PanelUloz
{
	/** Set once the top-up succeeded, so a repeated OK after a failed save does not top up again. */
	private boolean dobite;

	public PanelMobileSoloUloz() throws Exception {
		super();
	}

	@Override
	protected boolean beforeSave() throws Exception {
		if (dobite) return true;
		TerminalResultMobile res = new TerminalResultMobile();
		TerminalUtilities.mobileSoloRealize(voucher.items.get(0).tovar.znacka, voucher.suma, res);
		dobite = res.success;
		return dobite;
	}

	public static boolean runModalNew(final Voucher voucher) {
		try {
			return runModal(new PanelMobileSoloUloz(), voucher);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
