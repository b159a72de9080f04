/*
 * The cashier who works at the register: login and rights, one letter per right (e.g. "PM").
 */
package kasa;

public class Pokladnik
{
  public static final int PRAVO_PREDAJ = 'P';
  public static final int PRAVO_MANAZER = 'M';

  public String login;
  public String prava;

  public Pokladnik(String login, String prava)
  {
    this.login = login;
    this.prava = prava;
  }

  /**
   * Vrati true, ak ma pokladnik dane pravo
   */
  public boolean hasPravo(int pravo)
  {
    return (prava != null && prava.indexOf(pravo) >= 0);
  }

}
