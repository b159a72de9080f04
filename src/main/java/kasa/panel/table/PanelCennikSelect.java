/*
 * Modal panel for choosing goods from the price list: the goods of the locked goods group with
 * their price in the price group valid at the date. runModal returns the chosen code, or null.
 */
package kasa.panel.table;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import kasa.WindowDialog;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.swing.TngPanel;
import kasa.swing.TngSwing;

/**
 * setData fills the empty model once, so each instance holds the rows of one query.
 */
public class PanelCennikSelect extends TngPanel
{
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	/**
	 * Cells are not editable, so a double click selects the row instead of starting an edit; the
	 * price column holds text already formatted.
	 */
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {Nat.x("Kód"), Nat.x("Názov"), Nat.x("Cena s DPH")}, 0) {
		@Override public boolean isCellEditable(int row, int column) { return false; }
	};
	private final JTable jTable = new JTable(model);
	private final JScrollPane jScrollTable = new JScrollPane(jTable);

	/**
	 * Stays null until doSave accepts a selected row.
	 */
	private String kod;

	public PanelCennikSelect() throws Exception {
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(500, 300));
		this.setLayout(gridBagLayout1);
		//
		this.add(jScrollTable, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		//
		jScrollTable.setPreferredSize(new Dimension(500, 300));
		jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable.getColumnModel().getColumn(1).setPreferredWidth(250);
		jTable.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				// A double click acts as OK, so it goes through doSave and its check of the
				// selection.
				if (e.getClickCount()==2) dlgOkAction();
			}
		});
	}

	//==============================================================================

	@Override
	public boolean doSave() throws Exception {
		int row = jTable.getSelectedRow();
		// With no row selected the panel stays open and the message points at the table.
		if (row<0) return TngSwing.msgNovalid(Nat.x("Vyberte položku"), jTable);
		// Column 0 holds the goods code as the String read by rs.getString.
		kod = (String)model.getValueAt(row, 0);
		return true;
	}

	//==============================================================================

	private void setData(TngConnection connection, String title, String censkup, Date date, String lockedTovskup) throws Exception {
		setTitle(title);
		PreparedStatement st = null;
		try {
			// The subquery picks the newest cennik row of the price group whose platnost_od is at
			// or before the date; goods with no such row still appear, with a null price that
			// price shows as an empty text.
			String sql = "SELECT t.kod,t.nazov,(SELECT c.cena_sdph FROM cennik c WHERE c.censkup=? AND c.kod=t.kod AND c.platnost_od<=?"
					+ " ORDER BY c.platnost_od DESC FETCH FIRST 1 ROW ONLY) FROM tovar t WHERE t.tovskup=? ORDER BY t.nazov";
			st = connection.prepareStatement(sql);
			st.setString(1, censkup);
			// A null date becomes a null Timestamp; platnost_od compared with NULL is never true,
			// so every price is then empty.
			st.setTimestamp(2, TngConnection.getSqlDateTime(date));
			st.setString(3, lockedTovskup);
			ResultSet rs = connection.executeQuery(st);
			while (rs.next()) {
				String cena = TngUtilities.price(rs.getBigDecimal(3));
				model.addRow(new Object[] {rs.getString(1), rs.getString(2), cena});
			}
		} finally {
			// close(Statement) also takes the null left when prepareStatement fails, and a close
			// error is only logged.
			connection.close(st);
		}
		// The first row is preselected so OK works without a click.
		if (model.getRowCount()>0) jTable.setRowSelectionInterval(0, 0);
		setOptimalSize();
	}

	/**
	 * The goods code chosen from the locked goods group, or null. The flags and filters that no
	 * caller sets are kept for the call's shape and unused.
	 */
	public static String runModal(final TngConnection connection, final String title, final boolean b1, final boolean b2, final boolean b3
			, final String censkup, final Date date, final String s1, final String s2, final String s3, final String s4, final String s5
			, final String lockedTovskup, final boolean b4) {
		try {
			PanelCennikSelect p = new PanelCennikSelect();
			p.setData(connection, title, censkup, date, lockedTovskup);
			// Cancel gives null; so does any exception, after it is shown by exceptionShow.
			if (WindowDialog.runModal(p, 19)==false) return null;
			return p.kod;
		} catch (final Throwable e) { TngSwing.exceptionShow(e); }
		return null;
	}
}
