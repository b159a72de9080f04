/*
 * Background thread that copies the terminal receipts not yet exported from the local table
 * pckasaterminal into the central database and marks them exportovane='A' (one that is there
 * already, because the register stopped before marking it, is only marked). It runs every minute,
 * or at once after wakeup(); a failed round is logged and retried in the next one.
 */
package kasa.backwork;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLIntegrityConstraintViolationException;

import kasa.KasaShare;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;

public final class BackworkExportTer
{
  private static final long PERIOD = 60000;
  private static final Object lock = new Object();
  private static Thread thread;
  private static boolean wake;

  private BackworkExportTer()
  {
  }

  public static void start()
  {
    synchronized (lock) {
      if (thread != null)
        return;
      thread = new Thread(BackworkExportTer::run, "BackworkExportTer");
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Spusti export hned (bez spusteneho vlakna nic nerobi)
   */
  public static void wakeup()
  {
    synchronized (lock) {
      wake = true;
      lock.notifyAll();
    }
  }

  /**
   * Zastavi vlakno a pocka na jeho koniec
   */
  public static void stop() throws InterruptedException
  {
    Thread t;
    synchronized (lock) {
      t = thread;
      thread = null;
      lock.notifyAll();
    }
    if (t != null)
      t.join();
  }

  private static void run()
  {
    Thread me = Thread.currentThread();
    try {
      while (true) {
        try {
          export();
        }
        catch (Throwable e) {
          TngUtilities.exceptionLog(e);
        }
        synchronized (lock) {
          long end = System.currentTimeMillis() + PERIOD;
          while (!wake && thread == me && System.currentTimeMillis() < end)
            lock.wait(Math.max(1, end - System.currentTimeMillis()));
          wake = false;
          if (thread != me)
            return;
        }
      }
    }
    catch (InterruptedException e) {
      // koniec vlakna
    }
  }

  private static void export() throws Exception
  {
    if (TngUtilities.isEmpty(KasaShare.config.dbCentralUrl))
      return;
    TngConnection local = new TngConnection(KasaShare.config.dbLocalUrl);
    try {
      TngConnection central = new TngConnection(KasaShare.config.dbCentralUrl);
      try {
        String cols = "xx,cas,operacia,chyba,ac,dokument,urcenie,pokladnik,kasa";
        PreparedStatement sel = local.prepareStatement("SELECT " + cols + " FROM pckasaterminal WHERE exportovane IS NULL OR exportovane<>'A'");
        PreparedStatement ins = central.prepareStatement("INSERT INTO pckasaterminal(" + cols + ") VALUES(?,?,?,?,?,?,?,?,?)");
        PreparedStatement upd = local.prepareStatement("UPDATE pckasaterminal SET exportovane='A' WHERE xx=?");
        ResultSet rs = local.executeQuery(sel);
        while (rs.next()) {
          for (int i = 1; i <= 9; i++)
            ins.setObject(i, rs.getObject(i));
          try {
            central.executeUpdate(ins);
          }
          catch (SQLIntegrityConstraintViolationException e) {
            // uz je v centrale, iba sa neoznacil ako exportovany
          }
          central.commit();
          upd.setString(1, rs.getString(1));
          local.executeUpdate(upd);
          local.commit();
        }
      }
      finally {
        central.close();
      }
    }
    finally {
      local.close();
    }
  }

}
