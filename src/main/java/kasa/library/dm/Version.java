/*
 * A version number of the application or of its interface, kept as the text it was given.
 */
package kasa.library.dm;

public final class Version
{
  private final String text;

  public Version(String text)
  {
    this.text = text;
  }

  @Override
  public String toString()
  {
    return text;
  }
}
