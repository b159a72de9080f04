/*
 * The register's settings, read from kasa.properties; every key is the name of its field.
 */
package kasa;

import java.util.Properties;

import kasa.device.TerminalAxa;
import kasa.library.TngUtilities;

/**
 * Public fields are filled once by the constructor; every String field is null when its key is
 * missing or empty.
 */
public class KasaConfig
{
  public String kasaKod;
  public String tovskupMobile;
  public String censkup;
  public String dbLocalUrl;
  public String dbCentralUrl;
  public String pokladnikLogin;
  public String pokladnikPrava;
  public String printerFile;
  public String terminalHost;
  public int terminalPort;
  public String terminalApplicationId;
  public String terminalId;
  public String terminalAxapayCode;
  public boolean terminalLogging;
  public boolean terminalNoPrintPay;

  public KasaConfig(Properties p)
  {
    kasaKod = get(p, "kasaKod");
    tovskupMobile = get(p, "tovskupMobile");
    censkup = get(p, "censkup");
    dbLocalUrl = get(p, "dbLocalUrl");
    dbCentralUrl = get(p, "dbCentralUrl");
    pokladnikLogin = get(p, "pokladnikLogin");
    pokladnikPrava = get(p, "pokladnikPrava");
    printerFile = get(p, "printerFile");
    terminalHost = get(p, "terminalHost");
    // A missing or empty terminalPort reaches strToInt as null, with TerminalAxa.DEF_PORT passed
    // as the fallback.
    terminalPort = TngUtilities.strToInt(get(p, "terminalPort"), TerminalAxa.DEF_PORT);
    terminalApplicationId = get(p, "terminalApplicationId");
    terminalId = get(p, "terminalId");
    terminalAxapayCode = get(p, "terminalAxapayCode");
    // Boolean.parseBoolean gives true only for "true" in any letter case. A missing key, "yes" or
    // "1" all give false.
    terminalLogging = Boolean.parseBoolean(get(p, "terminalLogging"));
    terminalNoPrintPay = Boolean.parseBoolean(get(p, "terminalNoPrintPay"));
  }

  private static String get(Properties p, String key)
  {
    // emptyToNull makes an empty value and a missing key look the same, so callers only need a
    // null or isEmpty check.
    return TngUtilities.emptyToNull(p.getProperty(key));
  }

}
