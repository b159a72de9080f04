/*
 * Formats texts: %1..%9 are replaced by the arguments. x marks a text meant for the user (for
 * translation), nox a text that is never translated (logs).
 */
package kasa.library;

public final class Nat
{
  private Nat()
  {
  }

  /**
   * Text for the user; there is no dictionary, so it is only formatted
   */
  public static String x(String text, Object... args)
  {
    return nox(text, args);
  }

  /**
   * Text that is not translated, %1..%9 replaced by String.valueOf of the arguments
   */
  public static String nox(String text, Object... args)
  {
    if (text == null || args == null || args.length == 0)
      return text;
    StringBuilder b = new StringBuilder(text.length() + 32);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int n = (c == '%' && i + 1 < text.length()) ? text.charAt(i + 1) - '1' : -1;
      if (n >= 0 && n < 9 && n < args.length) {
        b.append(args[n]);
        i++;
      }
      else
        b.append(c);
    }
    return b.toString();
  }
}
