/*
 * Modal panel listing the terminal receipts stored in pckasaterminal, newest first. Opening a row
 * (double click or the Zobraziť button) shows the receipt's text.
 */
package kasa.panel.terminal;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import kasa.KasaShare;
import kasa.TerminalUtilities;
import kasa.WindowDialog;
import kasa.device.TerminalDocument;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;
import kasa.swing.component.TngButton;

/**
 * setData must run before the dialog is shown: it fills the table and the key list that opening a
 * row depends on.
 */
public class PanelPotvrdenkyView extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	/**
	 * Cells are read-only, and the column order must match the array built row by row in setData.
	 */
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {Nat.x("Čas"), Nat.x("Operácia"), Nat.x("Určenie"), Nat.x("AC"), Nat.x("Chyba"), Nat.x("Exportované")}, 0) {
		@Override public boolean isCellEditable(int row, int column) { return false; }
	};
	/**
	 * The selected row index is used directly as an index into xxs. The two stay aligned only
	 * while the view order equals the model order.
	 */
	private final JTable jTable = new JTable(model);
	private final JScrollPane jScrollTable = new JScrollPane(jTable);
	private final TngButton buttonZobraz = new TngButton();

	/** The xx key of each table row. */
	private final ArrayList<String> xxs = new ArrayList<>();

	public PanelPotvrdenkyView() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(700, 400));
		this.setLayout(gridBagLayout1);
		setTitle(Nat.x("Potvrdenky platobného terminálu"));
		//
		this.add(jScrollTable, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		this.add(buttonZobraz, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//
		jScrollTable.setPreferredSize(new Dimension(700, 400));
		// Single selection, so getSelectedRow names exactly the one receipt to open.
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Widens the first column so the full dd.MM.yyyy HH:mm:ss timestamp fits.
		jTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		jTable.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				// A double click takes the same path as the button, including the warning when
				// nothing is selected.
				if (e.getClickCount()==2) buttonZobraz_actionPerformed();
			}
		});
		//
		buttonZobraz.setText(Nat.x("Zobraziť"));
		// F5 clicks the button from anywhere in the dialog's window.
		buttonZobraz.setHitKey(KeyEvent.VK_F5);
		buttonZobraz.addActionListener(e -> buttonZobraz_actionPerformed());
	}

	//==============================================================================

	private void buttonZobraz_actionPerformed() {
		try {
			int row = jTable.getSelectedRow();
			// No selection is only possible on an empty table, because setData preselects the
			// first row otherwise.
			if (row<0) {
				TngSwing.msgWarning(Nat.x("Vyberte potvrdenku"));
				return;
			}
			TerminalDocument document = TerminalUtilities.loadDocument(xxs.get(row));
			// An unknown key yields null, and then nothing is shown.
			if (document==null) return;
			// Shows the stored receipt text read-only in a 400 x 600 pixel scrollable area.
			TngSwing.textShow(Nat.x("Potvrdenka %1", document.operation), document.body, 400, 600, false);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
	}

	//==============================================================================

	private void setData() throws Exception {
		TngConnection connection = KasaShare.connectionLocal;
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		PreparedStatement st = null;
		try {
			// Newest first. Rows with the same time are ordered by urcenie descending.
			st = connection.prepareStatement("SELECT cas,operacia,urcenie,ac,chyba,exportovane,xx FROM pckasaterminal ORDER BY cas DESC,urcenie DESC");
			ResultSet rs = connection.executeQuery(st);
			while (rs.next()) {
				// Only "O" is shown as the seller's copy; any other value, null included, is shown
				// as the customer's.
				String urcenie = "O".equals(rs.getString(3)) ? Nat.x("Predajca") : Nat.x("Zákazník");
				// Only "A" counts as exported; null or anything else shows as not exported.
				String exportovane = "A".equals(rs.getString(6)) ? Nat.x("Áno") : Nat.x("Nie");
				model.addRow(new Object[] {format.format(rs.getTimestamp(1)), rs.getString(2), urcenie, rs.getString(4), rs.getString(5), exportovane});
				// Kept at the same index as the row just added, so a table row maps to its receipt
				// key.
				xxs.add(rs.getString(7));
			}
		} finally {
			// Releases the statement even when reading a row throws.
			connection.close(st);
		}
		// Preselects the newest receipt so F5 opens it at once. An empty table leaves nothing
		// selected.
		if (model.getRowCount()>0) jTable.setRowSelectionInterval(0, 0);
		setOptimalSize();
	}

	public static void runModal() {
		try {
			PanelPotvrdenkyView p = new PanelPotvrdenkyView();
			// If loading fails, the exception is shown and the dialog is never opened.
			p.setData();
			WindowDialog.runModal(p, 19);
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
	}
}
