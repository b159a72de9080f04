/*
 * A console that shows the progress lines of a running terminal operation.
 */
package kasa.device;

public interface Consolable
{
	public void addText(String text);
}
