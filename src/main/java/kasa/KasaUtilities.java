/*
 * Small helpers of the register.
 */
package kasa;

import java.math.BigDecimal;

public final class KasaUtilities
{

  private KasaUtilities()
  {
  }

  /**
   * Nulu (aj null) vrati ako null
   */
  public static BigDecimal zeroToNull(BigDecimal value)
  {
    if (value == null || value.signum() == 0)
      return null;
    return value;
  }

}
