/*
 * One receipt sent by the terminal, as stored in the local table pckasaterminal.
 */
package kasa.device;

import java.util.Date;

public class TerminalDocument
{
	public Date datetime;
	public String operation;
	public String error;
	public String ac;
	public String body;
	public boolean seller;		//true for the seller's copy, false for the customer's
	public String cashier;
	public String kasa;
	public boolean exported;
}
