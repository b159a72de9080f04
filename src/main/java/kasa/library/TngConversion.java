/*
 * Conversions of texts received from devices as bytes.
 */
package kasa.library;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TngConversion
{
  private static final Charset ISO8859_2 = Charset.forName("ISO-8859-2");

  private TngConversion()
  {
  }

  /**
   * The chars of s are bytes 0-255; decodes them as ISO-8859-2. Null stays null.
   */
  public static String iso8859_2ToUnicode(String s)
  {
    if (s == null)
      return null;
    return new String(s.getBytes(StandardCharsets.ISO_8859_1), ISO8859_2);
  }
}
