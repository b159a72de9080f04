/*
 * What the whole register shares: the terminal, the local database, the settings and the cashier.
 */
package kasa;

import kasa.device.Terminal;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.swing.TngSwing;

public final class KasaShare
{
  public static Terminal terminal;
  public static TngConnection connectionLocal;
  public static KasaConfig config;
  public static Pokladnik pokladnik;

  private KasaShare()
  {
  }

  public static Pokladnik getPokladnik()
  {
    return pokladnik;
  }

  /**
   * Vrati true, ak ma pokladnik pravo, inak zobrazi hlasku a vrati false
   */
  public static boolean getAccess(int pravo)
  {
    if (pokladnik != null && pokladnik.hasPravo(pravo))
      return true;
    return TngSwing.msgWarning(Nat.x("Pokladník nemá oprávnenie na túto činnosť"));
  }

}
