/*
 * Modal panel for paying and saving a voucher. It shows the voucher's total (typed by the cashier
 * when the voucher has no items, negative for a return), what is paid and what remains, and takes
 * payments in cash, by bank card (a refund to the card for a negative remainder) and by meal card.
 * OK saves a fully paid voucher and confirms the terminal's operations, Cancel reverts the card
 * payments and the terminal's open operations; a card payment whose revert fails stays, and so
 * does the panel.
 */
package kasa.panel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import kasa.TerminalUtilities;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.panel.terminal.PanelPlatbaCardPay;
import kasa.panel.terminal.PanelPlatbaCardRefund;
import kasa.panel.terminal.PanelPlatbaMealPay;
import kasa.swing.Icons;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;
import kasa.swing.component.TngLabel;
import kasa.swing.component.TngTextFieldBigDecimal;

/**
 * A subclass can override beforeSave and read voucher; runModal takes a ready panel so a subclass
 * instance can be shown the same way.
 */
public class PanelUloz extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final TngLabel jLabelSuma = new TngLabel();
	private final TngLabel jLabelZaplatene = new TngLabel();
	private final TngLabel jLabelZostava = new TngLabel();
	private final TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
	private final TngTextFieldBigDecimal jZaplatene = new TngTextFieldBigDecimal();
	private final TngTextFieldBigDecimal jZostava = new TngTextFieldBigDecimal();
	/**
	 * Rebuilt from voucher.platby on every refresh; the list only displays payments and its
	 * selection is not used.
	 */
	private final DefaultListModel<String> platbyModel = new DefaultListModel<>();
	private final JList<String> jPlatby = new JList<>(platbyModel);
	private final JScrollPane jScrollPlatby = new JScrollPane(jPlatby);
	private final TngButton buttonHotovost = new TngButton();
	private final TngButton buttonKarta = new TngButton();
	private final TngButton buttonStravna = new TngButton();

	/** Set by setData before the dialog is shown. */
	protected Voucher voucher;

	public PanelUloz() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(450, 250));
		this.setLayout(gridBagLayout1);
		setTitle(Nat.x("Úhrada dokladu"));
		//
		jLabelSuma.setText(Nat.x("Suma dokladu"));
		jLabelZaplatene.setText(Nat.x("Zaplatené"));
		jLabelZostava.setText(Nat.x("Zostáva"));
		//
		this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 20), 0, 0));
		this.add(jLabelZaplatene, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jZaplatene, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 20), 0, 0));
		this.add(jLabelZostava, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
		this.add(jZostava, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 20), 0, 0));
		this.add(jScrollPlatby, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 20), 0, 0));
		//
		this.add(buttonHotovost, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.add(buttonKarta, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		this.add(buttonStravna, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		//
		jLabelZostava.changeFontRelative(Font.BOLD, 1.2F);
		//
		jSuma.setFieldSize('-', 11, 2);
		jSuma.setMinDecimals(2);
		jSuma.setColumns(12);
		// Every edit of the typed total recalculates Zaplatené and Zostáva at once, so they never
		// lag behind what the cashier types.
		jSuma.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { refresh(); }
			@Override public void removeUpdate(DocumentEvent e) { refresh(); }
			@Override public void changedUpdate(DocumentEvent e) { refresh(); }
		});
		jZaplatene.setFieldSize('-', 11, 2);
		jZaplatene.setMinDecimals(2);
		jZaplatene.setColumns(12);
		// Both this field and jZostava are read only because refresh derives them from the
		// payments.
		jZaplatene.setReadOnly(true);
		jZostava.setFieldSize('-', 11, 2);
		jZostava.setMinDecimals(2);
		jZostava.setColumns(12);
		jZostava.setReadOnly(true);
		jZostava.setFont(jZostava.getFont().deriveFont(Font.BOLD));
		jScrollPlatby.setPreferredSize(new Dimension(260, 100));
		jPlatby.setFocusable(false);
		//
		buttonHotovost.setText(Nat.x("Hotovosť"));
		buttonHotovost.setHitKey(KeyEvent.VK_F2);
		buttonHotovost.setIcon(Icons.getIcon("icon_money.png"));
		buttonHotovost.addActionListener(e -> buttonHotovost_actionPerformed());
		buttonKarta.setText(Nat.x("Banková karta"));
		buttonKarta.setHitKey(KeyEvent.VK_F3);
		buttonKarta.setIcon(Icons.getIcon("icon_terminal.png"));
		buttonKarta.addActionListener(e -> buttonKarta_actionPerformed());
		buttonStravna.setText(Nat.x("Stravná karta"));
		buttonStravna.setHitKey(KeyEvent.VK_F4);
		buttonStravna.setIcon(Icons.getIcon("icon_terminal.png"));
		buttonStravna.addActionListener(e -> buttonStravna_actionPerformed());
		// Availability of the card buttons is set once here, not in refresh.
		buttonKarta.setEnabled(TerminalUtilities.canPayCard());
		buttonStravna.setEnabled(TerminalUtilities.canPayMeal());
	}

	//==============================================================================

	/** The total: typed when the voucher has no items, else the voucher's own. */
	private BigDecimal getSuma() {
		// With items the typed field is ignored: items totalling 12.50 give 12.50 whatever jSuma
		// holds.
		return voucher.items.isEmpty() ? jSuma.getBigDecimal() : voucher.suma;
	}

	private BigDecimal getZaplatene() {
		BigDecimal zaplatene = BigDecimal.ZERO;
		// Adds each payment's getSumaWithoutCashback, not its suma, so the paid total can differ
		// from the amounts listed.
		for (VoucherPlatba p : voucher.platby) zaplatene = zaplatene.add(p.getSumaWithoutCashback());
		return zaplatene;
	}

	private BigDecimal getZostava() {
		// Positive while something is owed and negative for a return not yet paid out: suma -5.00
		// with nothing paid gives -5.00.
		return getSuma().subtract(getZaplatene());
	}

	private void refresh() {
		jZaplatene.setBigDecimal(getZaplatene());
		jZostava.setBigDecimal(getZostava());
		platbyModel.clear();
		for (VoucherPlatba p : voucher.platby) {
			String ac = p.getAuthCode()!=null ? "   AC: "+p.getAuthCode() : "";
			// Each list line shows the payment's suma with two decimals, plus the auth code when
			// the payment has one.
			platbyModel.addElement(p.getName()+"   "+TngUtilities.price(p.suma)+ac);
		}
		// The total is fixed once something is paid.
		jSuma.setReadOnly(!voucher.items.isEmpty() || !voucher.platby.isEmpty());
	}

	/** The remaining sum to pay, or null after a message when there is nothing to pay. */
	private BigDecimal checkZostava() {
		// A zero total is refused before any payment, so no payment of 0.00 can be created.
		if (getSuma().signum()==0) {
			TngSwing.msgNovalid(Nat.x("Zadajte sumu dokladu"), jSuma);
			return null;
		}
		BigDecimal zostava = getZostava();
		// A zero remainder leaves nothing to add; any nonzero remainder, of either sign, is
		// returned to the button.
		if (zostava.signum()==0) {
			TngSwing.msgWarning(Nat.x("Doklad je už zaplatený"));
			return null;
		}
		return zostava;
	}

	private void addPlatba(VoucherPlatba platba) {
		voucher.platby.add(platba);
		refresh();
	}

	private void buttonHotovost_actionPerformed() {
		BigDecimal zostava = checkZostava();
		if (zostava==null) return;
		VoucherPlatba platba = new VoucherPlatba(VoucherPlatba.DRUH_HOTOVOST);
		// Cash always takes the whole remainder, a negative one too, so the same button pays out a
		// return in cash.
		platba.suma = zostava;
		addPlatba(platba);
	}

	private void buttonKarta_actionPerformed() {
		BigDecimal zostava = checkZostava();
		if (zostava==null) return;
		VoucherPlatba platba = new VoucherPlatba(VoucherPlatba.DRUH_KARTA);
		platba.suma = zostava;
		// The sign picks the terminal dialog: 12.00 left runs a card payment, -12.00 a refund to
		// the card; the payment joins the voucher only when the dialog returns true.
		boolean ok = zostava.signum()>0 ? PanelPlatbaCardPay.runModal(platba, zostava, voucher.vs)
				: PanelPlatbaCardRefund.runModal(platba, zostava, voucher.vs);
		if (ok) addPlatba(platba);
	}

	private void buttonStravna_actionPerformed() {
		BigDecimal zostava = checkZostava();
		if (zostava==null) return;
		VoucherPlatba platba = new VoucherPlatba(VoucherPlatba.DRUH_STRAVNA);
		platba.suma = zostava;
		// A meal card has one dialog for both directions; the sign goes in as a flag, true for a
		// negative remainder.
		if (PanelPlatbaMealPay.runModal(platba, zostava.signum()<0, zostava, voucher.vs)) addPlatba(platba);
	}

	//==============================================================================

	/** Runs after the checks and before the voucher is saved; false keeps the panel open. */
	protected boolean beforeSave() throws Exception {
		return true;
	}

	@Override
	public boolean doSave() throws Exception {
		BigDecimal suma = getSuma();
		// Checked again here because OK can be pressed without any payment button having run
		// checkZostava.
		if (suma.signum()==0) return TngSwing.msgNovalid(Nat.x("Zadajte sumu dokladu"), jSuma);
		BigDecimal zostava = getZostava();
		// Saving needs a remainder of exactly zero, so overpaying blocks it too: suma 10.00 with
		// 12.00 paid leaves -2.00.
		if (zostava.signum()!=0) return TngSwing.msgWarning(Nat.x("Doklad nie je zaplatený, zostáva %1", TngUtilities.price(zostava)));
		// Only a voucher without items takes the typed total; one with items keeps its own suma.
		if (voucher.items.isEmpty()) voucher.suma = suma;
		// Runs after every check and after the total is set, so an override sees the final
		// voucher.suma.
		if (!beforeSave()) return false;
		//
		voucher.ulozDoklad();
		// The terminal is confirmed only after the voucher is saved; a failed realize goes to
		// resolveRealizeError with the auth codes joined by ", ", and doSave still returns true
		// because the voucher is already saved.
		if (TerminalUtilities.needRealize()) {
			TerminalUtilities.saveDocumentsAvas();
			if (!TerminalUtilities.realize()) {
				ArrayList<String> authCodes = new ArrayList<>();
				for (VoucherPlatba p : voucher.platby) {
					if (p.getAuthCode()!=null) authCodes.add(p.getAuthCode());
				}
				TerminalUtilities.resolveRealizeError(voucher, "TERMINAL_REALIZE", Nat.x("Potvrdenie transakcie na platobnom termináli zlyhalo"), String.join(", ", authCodes));
			}
		}
		return true;
	}

	@Override
	public boolean doCancel() throws Exception {
		// The question is asked only when payments exist; a voucher without payments cancels at
		// once.
		if (!voucher.platby.isEmpty() && !TngSwing.msgAsk(Nat.x("Naozaj zrušiť doklad? Platby kartou budú stornované."))) return false;
		// The explicit iterator lets each reverted payment be removed from voucher.platby while
		// the list is walked.
		for (Iterator<VoucherPlatba> it = voucher.platby.iterator(); it.hasNext();) {
			VoucherPlatba p = it.next();
			boolean ok;
			// Only terminal bank card and meal card payments are reverted; any other payment is
			// skipped by continue and stays in the list.
			if (p.isTerminalBankCard()) ok = TerminalUtilities.revertCard(p.getAuthCode(), p.suma);
			else if (p.druh==VoucherPlatba.DRUH_STRAVNA) ok = TerminalUtilities.revertMeal(p.getAuthCode(), p.suma);
			else continue;
			// A reverted payment leaves the voucher; one whose revert failed keeps the panel open.
			if (!ok) {
				// Refresh shows the payments already removed; a later Cancel retries only the ones
				// left.
				refresh();
				return false;
			}
			it.remove();
		}
		// unrealize is reached only after every terminal payment has been reverted and removed.
		if (TerminalUtilities.needRealize()) TerminalUtilities.unrealize();
		return true;
	}

	//==============================================================================

	protected void setData(Voucher voucher) throws Exception {
		// The voucher is assigned before setBigDecimal because the jSuma listener calls refresh,
		// which reads voucher.
		this.voucher = voucher;
		jSuma.setBigDecimal(voucher.suma);
		refresh();
		setOptimalSize();
	}

	protected static boolean runModal(final PanelUloz p, final Voucher voucher) throws Exception {
		p.setData(voucher);
		return WindowDialog.runModal(p, 19);
	}

	/**
	 * Any error while building or showing the panel is shown to the user and gives false, the same
	 * result as Cancel.
	 */
	public static boolean runModalNew(final Voucher voucher) {
		try {
			return runModal(new PanelUloz(), voucher);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return false;
	}
}
