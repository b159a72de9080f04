/*
 * Carries the outcome of a terminal command that pays nothing: reports, tests, reverts, realize.
 */
package kasa.device;

public class TerminalResultCmd
{
	public boolean success;
	public String info;

	public void clear() {
		success = false;
		info = null;
	}
}
