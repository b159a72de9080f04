/*
 * Common helpers: strings, numbers, random keys and the error log (log/error.log).
 */
package kasa.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class TngUtilities
{
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  private TngUtilities()
  {
  }

  /**
   * True for null or a text of only white space
   */
  public static boolean isEmpty(String s)
  {
    return s == null || s.isBlank();
  }

  public static String emptyToNull(String s)
  {
    return isEmpty(s) ? null : s;
  }

  /**
   * First maxLength chars of s; null stays null
   */
  public static String strTruncate(String s, int maxLength)
  {
    return (s == null || s.length() <= maxLength) ? s : s.substring(0, maxLength);
  }

  /**
   * Integer value of s (trimmed), def when s is null or not an integer
   */
  public static int strToInt(String s, int def)
  {
    if (s == null)
      return def;
    try {
      return Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Every token of s between delimiters, empty ones and a trailing one kept; null for null or ""
   */
  public static String[] strTokenizeOrNull(String s, char delimiter)
  {
    if (s == null || s.isEmpty())
      return null;
    ArrayList<String> tokens = new ArrayList<>();
    int from = 0;
    for (int i = s.indexOf(delimiter); i >= 0; i = s.indexOf(delimiter, from)) {
      tokens.add(s.substring(from, i));
      from = i + 1;
    }
    tokens.add(s.substring(from));
    return tokens.toArray(new String[0]);
  }

  public static String numberToString(BigDecimal n)
  {
    return n == null ? "" : n.toPlainString();
  }

  /**
   * Amount with 2 decimals
   */
  public static String price(BigDecimal n)
  {
    return n == null ? "" : n.setScale(2, RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * Drops trailing zeros but keeps at least minDecimals decimals (the scale is raised to it when lower)
   */
  public static BigDecimal shrinkDecimals(BigDecimal n, int minDecimals)
  {
    if (n == null)
      return null;
    n = n.stripTrailingZeros();
    return n.scale() < minDecimals ? n.setScale(minDecimals) : n;
  }

  /**
   * Random text of upper case letters and digits
   */
  public static String randomString(int length)
  {
    StringBuilder b = new StringBuilder(length);
    for (int i = 0; i < length; i++)
      b.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
    return b.toString();
  }

  /**
   * Messages of the exception and its causes, one a line
   */
  public static String exceptionText(Throwable e)
  {
    StringBuilder b = new StringBuilder();
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      String h = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
      if (b.indexOf(h) < 0)
        b.append(b.length() > 0 ? "\n" : "").append(h);
    }
    return b.toString();
  }

  public static void errorLog(String text)
  {
    writeErrorLog(text, null);
  }

  public static void exceptionLog(Throwable e)
  {
    writeErrorLog(exceptionText(e), e);
  }

  /**
   * Appends the text with time (and the stack trace) to log/error.log; never throws
   */
  private static synchronized void writeErrorLog(String text, Throwable e)
  {
    File dir = new File("log");
    dir.mkdirs();
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "error.log"), true), StandardCharsets.UTF_8))) {
      out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
      if (e != null)
        e.printStackTrace(out);
    }
    catch (Throwable x) {
      System.err.println(Nat.nox("Chyba zápisu do log/error.log: %1, text: %2", x, text));
    }
  }
}
