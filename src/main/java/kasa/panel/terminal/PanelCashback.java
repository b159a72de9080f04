/*
 * Modal panel for the cashback amount of a card payment. runModal prefills the field from the
 * reference and, on OK, sets the typed amount back into it.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * Edits one non-negative amount through a shared AtomicReference. The caller reads the typed value
 * back from the reference, and the boolean only tells whether OK closed the dialog.
 */
public class PanelCashback extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelCashback = new TngLabel();
	private final TngTextFieldBigDecimal jCashback = new TngTextFieldBigDecimal();

	public PanelCashback() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(200, 30));
		this.setLayout(gridBagLayout1);
		setTitle(Nat.x("Cashback"));
		//
		jLabelCashback.setText(Nat.x("Suma cashback"));
		//
		this.add(jLabelCashback, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(jCashback, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//
		jCashback.setFieldSize('+', 11, 2);
		// The prefilled value is shown with at least two decimals, e.g. 5 shows as 5.00.
		jCashback.setMinDecimals(2);
		jCashback.setColumns(12);
		setOptimalSize();
	}

	//==============================================================================

	public static boolean runModal(final AtomicReference<BigDecimal> cashback) {
		try {
			PanelCashback p = new PanelCashback();
			// A null in the reference leaves the field empty, because setBigDecimal clears it on
			// null.
			p.jCashback.setBigDecimal(cashback.get());
			// On Cancel the reference keeps its original value untouched.
			if (WindowDialog.runModal(p, 19)==false) return false;
			//
			cashback.set(p.jCashback.getBigDecimal());
			return true;
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
