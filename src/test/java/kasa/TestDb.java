/*
 * Test set-up: settings, a fresh in-memory local database with the schema, and the cashier.
 */
package kasa;

import java.util.Properties;
import java.util.UUID;

import kasa.library.TngConnection;

public final class TestDb
{
  /** Settings for tests; change any key before init(Properties) */
  public static Properties props() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("kasaKod", "01");
    p.setProperty("censkup", "MO");
    p.setProperty("tovskupMobile", "MOB");
    p.setProperty("dbLocalUrl", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    p.setProperty("pokladnikLogin", "TEST");
    p.setProperty("pokladnikPrava", "PM");
    p.setProperty("printerFile", java.io.File.createTempFile("printer", ".txt").getPath());
    return p;
  }

  public static void init() throws Exception
  {
    init(props());
  }

  public static void init(Properties p) throws Exception
  {
    KasaShare.config = new KasaConfig(p);
    KasaShare.connectionLocal = open(KasaShare.config.dbLocalUrl);
    KasaShare.pokladnik = new Pokladnik(KasaShare.config.pokladnikLogin, KasaShare.config.pokladnikPrava);
  }

  /** A connection to the database with the schema loaded */
  public static TngConnection open(String url) throws Exception
  {
    TngConnection c = new TngConnection(url);
    c.executeUpdate(c.prepareStatement("RUNSCRIPT FROM 'classpath:/kasa/schema.sql'"));
    c.commit();
    return c;
  }
}
