/*
 * One item of a voucher: goods, quantity and price with VAT; its sum is price times quantity.
 */
package kasa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class VoucherItem
{
  public VoucherTovar tovar;
  public BigDecimal mnozstvo;
  public BigDecimal cenaSdph;
  public BigDecimal sadzbaDph;
  String censkup;
  private BigDecimal suma;

  public VoucherItem(VoucherTovar t, BigDecimal mnozstvo, String censkup)
  {
    this.tovar = t;
    this.mnozstvo = mnozstvo;
    this.censkup = censkup;
    recalc();
  }

  /**
   * Nastavi cenu sluzby (dobitie, abon) a prepocita sumu
   */
  public void setCenaForMobileAbon(BigDecimal cenaSdph, BigDecimal sadzbaDph)
  {
    this.cenaSdph = cenaSdph;
    this.sadzbaDph = sadzbaDph;
    recalc();
  }

  public BigDecimal getSuma()
  {
    return suma;
  }

  /**
   * Prepocita sumu polozky; bez ceny je suma nula
   */
  void recalc()
  {
    if (cenaSdph == null)
      suma = BigDecimal.ZERO;
    else
      suma = cenaSdph.multiply(mnozstvo).setScale(2, RoundingMode.HALF_UP);
  }

}
