/*
 * Base of the panels shown by WindowDialog: a title, doSave/doCancel run by its OK/Cancel, and
 * dlgOkAction/dlgCancelAction to close the dialog from inside the panel.
 */
package kasa.swing;

import javax.swing.JPanel;

public class TngPanel extends JPanel
{
	private String title;
	private Runnable okAction, cancelAction;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/** Sizes the panel to what its layout needs. */
	public void setOptimalSize() {
		setSize(getPreferredSize());
	}

	/** Run by OK of the dialog; the dialog closes on true. */
	public boolean doSave() throws Exception {
		return true;
	}

	/** Run by Cancel of the dialog; the dialog closes on true. */
	public boolean doCancel() throws Exception {
		return true;
	}

	/** Set by the dialog that shows the panel: its OK and Cancel paths. */
	public void setDialogActions(Runnable okAction, Runnable cancelAction) {
		this.okAction = okAction;
		this.cancelAction = cancelAction;
	}

	public void dlgOkAction() {
		if (okAction!=null) okAction.run();
	}

	public void dlgCancelAction() {
		if (cancelAction!=null) cancelAction.run();
	}
}
