/*
 * One payment of a voucher: its kind, amount (with cashback) and the terminal's authorization.
 */
package kasa;

import java.math.BigDecimal;

import kasa.device.TerminalResultPay;
import kasa.library.Nat;

public class VoucherPlatba
{
  public static final char DRUH_HOTOVOST = 'H';
  public static final char DRUH_KARTA = 'K';
  public static final char DRUH_STRAVNA = 'S';

  public char druh;
  public BigDecimal suma;  // vratane cashback
  public BigDecimal cashback;
  public String terminalId;
  public String authCode;
  public String cardBrand;
  public String cardCode;

  public VoucherPlatba(char druh)
  {
    this.druh = druh;
  }

  public String getName()
  {
    switch (druh) {
      case DRUH_HOTOVOST: return Nat.x("Hotovosť");
      case DRUH_KARTA: return Nat.x("Platobná karta");
      case DRUH_STRAVNA: return Nat.x("Stravná karta");
      default: return String.valueOf(druh);
    }
  }

  /**
   * Suma platby (vratane cashback), bez sumy nula
   */
  public BigDecimal getAmount()
  {
    return (suma == null ? BigDecimal.ZERO : suma);
  }

  public BigDecimal getSumaWithoutCashback()
  {
    if (suma == null || cashback == null)
      return suma;
    return suma.subtract(cashback);
  }

  public void setTerminalAutorization(TerminalResultPay res)
  {
    terminalId = res.terminalId;
    authCode = res.authCode;
    cardBrand = res.cardBrand;
    cardCode = res.cardCode;
  }

  public String getAuthCode()
  {
    return authCode;
  }

  /**
   * Vrati true pre bankovu kartu zaplatenu cez terminal
   */
  public boolean isTerminalBankCard()
  {
    return (druh == DRUH_KARTA && authCode != null);
  }

}
