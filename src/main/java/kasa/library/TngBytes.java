/*
 * Growing byte buffer for device communication; every byte is read and written as a char 0-255.
 */
package kasa.library;

import java.util.Arrays;

public final class TngBytes
{
  private final int maxCapacity;
  private char[] buf;
  private int len;
  private char[] saved;

  public TngBytes(int capacity, int maxCapacity)
  {
    this.buf = new char[capacity];
    this.maxCapacity = maxCapacity;
  }

  public void clear()
  {
    len = 0;
  }

  public int length()
  {
    return len;
  }

  public char charAt(int index)
  {
    if (index < 0 || index >= len)
      throw new IndexOutOfBoundsException(Nat.nox("Index %1, dĺžka %2", index, len));
    return buf[index];
  }

  public String substring(int from, int to)
  {
    if (from < 0 || to > len || from > to)
      throw new IndexOutOfBoundsException(Nat.nox("Rozsah %1-%2, dĺžka %3", from, to, len));
    return new String(buf, from, to - from);
  }

  /**
   * Adds one byte; a char above 255 cannot be sent and becomes '?'
   */
  public void add(char c)
  {
    ensure(len + 1);
    buf[len++] = c > 255 ? '?' : c;
  }

  public void add(String s)
  {
    ensure(len + s.length());
    for (int i = 0; i < s.length(); i++)
      add(s.charAt(i));
  }

  public void add(TngBytes b)
  {
    ensure(len + b.len);
    System.arraycopy(b.buf, 0, buf, len, b.len);
    len += b.len;
  }

  public void addIntAsString(int value)
  {
    add(Integer.toString(value));
  }

  /**
   * Keeps a copy of the content for restoreData (one copy, a new save replaces it)
   */
  public void saveData()
  {
    saved = Arrays.copyOf(buf, len);
  }

  public void restoreData()
  {
    if (saved == null)
      throw new IllegalStateException(Nat.nox("Buffer nemá uložené dáta"));
    ensure(saved.length);
    System.arraycopy(saved, 0, buf, 0, saved.length);
    len = saved.length;
  }

  private void ensure(int needed)
  {
    if (needed <= buf.length)
      return;
    if (needed > maxCapacity)
      throw new IllegalStateException(Nat.x("Prekročená maximálna veľkosť buffera %1 bajtov", maxCapacity));
    buf = Arrays.copyOf(buf, Math.min(maxCapacity, Math.max(needed, buf.length * 2)));
  }
}
