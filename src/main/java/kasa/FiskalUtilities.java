/*
 * Printing on the register's printer: the device file named in the settings (printerFile).
 */
package kasa;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import kasa.library.Nat;
import kasa.library.TngUtilities;
import kasa.swing.TngMsgException;

public final class FiskalUtilities
{

  private FiskalUtilities()
  {
  }

  /**
   * Vytlaci text a za nim feedLines prazdnych riadkov
   */
  public static void fiskalPrintText(String text, int feedLines) throws Exception
  {
    String file = KasaShare.config.printerFile;
    if (TngUtilities.isEmpty(file))
      throw new TngMsgException(Nat.x("Tlačiareň nie je nastavená v konfigurácii"));
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
      w.write(text);
      if (!text.endsWith("\n"))
        w.write('\n');
      for (int i = 0; i < feedLines; i++)
        w.write('\n');
    }
  }

}
