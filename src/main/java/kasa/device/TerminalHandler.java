/*
 * The program's side of a terminal driver: stores and prints the receipts the terminal sends, asks
 * the cashier the terminal's questions and shows its errors.
 */
package kasa.device;

public interface TerminalHandler
{
	public void saveDocument(TerminalDocument document) throws Exception;
	/**
	 * Returns the error text, or null when printed.
	 */
	public String doPrint(String document, boolean feed);
	public void doPrintImmediate(String document, long timeEnds) throws Exception;
	/**
	 * Returns the key of the chosen option, 0 when cancelled or past timeEnds.
	 */
	public char doAsk(String question, String[] options, String keys, long timeEnds);
	public void doError(Throwable e);
	public void doError(String error);
	public boolean noPrintPay();
}
