/*
 * A price of goods in a price group: price with VAT and the VAT rate.
 */
package kasa;

import java.math.BigDecimal;

public class VoucherCena
{
  public String censkup;
  public BigDecimal cenaSdph;
  public BigDecimal sadzbaDph;
}
