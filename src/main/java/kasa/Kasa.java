/*
 * The start of the cash register: reads the settings, opens the local database, sets up the
 * payment terminal and the export of its receipts, and shows the main window whose menus reach
 * every job of the register.
 */
package kasa;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import kasa.backwork.BackworkExportTer;
import kasa.device.TerminalAxa;
import kasa.library.Nat;
import kasa.library.TngConnection;
import kasa.library.TngUtilities;
import kasa.panel.PanelUloz;

/**
 * Static entry point only; the private constructor keeps it from being instantiated.
 */
public final class Kasa
{

  private Kasa()
  {
  }

  /**
   * The order matters: KasaShare.config and connectionLocal are set before the export thread
   * starts and before the window opens, since both read these shared fields.
   */
  public static void main(String[] args) throws Exception
  {
    Properties p = new Properties();
    // The settings path is the first argument or kasa.properties in the working directory. Reading
    // through a UTF-8 reader keeps non-ASCII values intact, where Properties.load on a raw stream
    // would use ISO-8859-1.
    try (InputStreamReader in = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "kasa.properties"), StandardCharsets.UTF_8)) {
      p.load(in);
    }
    KasaConfig config = new KasaConfig(p);
    KasaShare.config = config;
    KasaShare.connectionLocal = new TngConnection(config.dbLocalUrl);
    // The schema script from the classpath runs on every start, including against an existing
    // local database. The commit below makes its changes durable before any voucher or message is
    // written.
    KasaShare.connectionLocal.executeUpdate(KasaShare.connectionLocal.prepareStatement("RUNSCRIPT FROM 'classpath:/kasa/schema.sql'"));
    KasaShare.connectionLocal.commit();
    // The cashier is fixed for the whole run; the letters in pokladnikPrava decide what
    // KasaShare.getAccess allows.
    KasaShare.pokladnik = new Pokladnik(config.pokladnikLogin, config.pokladnikPrava);
    // bez hostitela nie je platobny terminal
    if (!TngUtilities.isEmpty(config.terminalHost)) {
      TerminalAxa terminal = new TerminalAxa();
      terminal.setHost(config.terminalHost);
      terminal.setPort(config.terminalPort);
      terminal.setApplicationId(config.terminalApplicationId);
      terminal.setTerminalId(config.terminalId);
      terminal.setAxapayCode(config.terminalAxapayCode);
      terminal.setLogging(config.terminalLogging);
      // The handler is the terminal's way back into the register: storing receipts, printing,
      // asking the cashier and showing errors.
      terminal.setHandler(new KasaTerminalHandler());
      KasaShare.terminal = terminal;
    }
    // Started only after config and connectionLocal are set, because each round reads them. A
    // round with an empty dbCentralUrl returns at once.
    BackworkExportTer.start();
    // The window is built on the event dispatch thread; main then returns and the Swing thread
    // keeps the program alive.
    SwingUtilities.invokeLater(Kasa::showWindow);
  }

  /**
   * Hlavne okno s menu
   */
  private static void showWindow()
  {
    JFrame frame = new JFrame(AppInfo.APPLICATION_FULL);
    JMenuBar bar = new JMenuBar();
    JMenu doklad = new JMenu(Nat.x("Doklad"));
    add(doklad, Nat.x("Nový doklad"), null, () -> PanelUloz.runModalNew(new Voucher()));
    // The can supplier is evaluated once, while the menu is built, so an item's enabled state does
    // not change later in the run.
    add(doklad, Nat.x("Dobitie mobilu"), TerminalUtilities::canMobileAny, TerminalUtilities::mobileAny);
    add(doklad, Nat.x("Aircash Abon"), TerminalUtilities::canAbon, TerminalUtilities::abon);
    add(doklad, Nat.x("UniKasa"), TerminalUtilities::canUnikasa, TerminalUtilities::payCheque);
    JMenu terminal = new JMenu(Nat.x("Terminál"));
    add(terminal, Nat.x("Informácie"), null, TerminalUtilities::showInfo);
    add(terminal, Nat.x("Test pripojenia AC"), null, TerminalUtilities::testLinkAC);
    add(terminal, Nat.x("Test pripojenia AVAS"), null, TerminalUtilities::testLinkAVAS);
    add(terminal, Nat.x("Stav poslednej transakcie"), TerminalUtilities::canLastTransaction, TerminalUtilities::lastTransaction);
    add(terminal, Nat.x("Aktualizácia"), TerminalUtilities::canActualize, TerminalUtilities::actualize);
    add(terminal, Nat.x("Prehľadová uzávierka"), null, TerminalUtilities::reportDX);
    add(terminal, Nat.x("Denná uzávierka"), null, TerminalUtilities::reportDZ);
    add(terminal, Nat.x("Vrátenie sumy na kartu"), TerminalUtilities::canRefundSolo, TerminalUtilities::refundCard);
    add(terminal, Nat.x("Potvrdenky"), null, TerminalUtilities::viewDocuments);
    add(terminal, Nat.x("Tlač poslednej potvrdenky"), null, TerminalUtilities::printLastDocument);
    bar.add(doklad);
    bar.add(terminal);
    frame.setJMenuBar(bar);
    frame.setSize(640, 480);
    // DISPOSE_ON_CLOSE is what lets windowClosed below fire; the terminal is closed there first,
    // then the process exits.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e)
      {
        if (KasaShare.terminal != null)
          KasaShare.terminal.close();
        System.exit(0);
      }
    });
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  /**
   * Polozka menu, zakazana ak can vrati false
   */
  private static void add(JMenu menu, String text, BooleanSupplier can, Runnable action)
  {
    JMenuItem item = new JMenuItem(text);
    // A null supplier means the item is always enabled. For example, "Nový doklad" passes null,
    // while "Aircash Abon" is enabled only if canAbon returned true at build time.
    item.setEnabled(can == null || can.getAsBoolean());
    item.addActionListener(e -> action.run());
    menu.add(item);
  }

}
