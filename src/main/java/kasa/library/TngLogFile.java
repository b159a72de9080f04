/*
 * Communication log of a device in log/<name>.log; every call is silent while the log is not open.
 */
package kasa.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TngLogFile
{
  private PrintWriter out;
  /**
   * Starts unlimited, so writeData cuts nothing until setMaxDataLine is called.
   */
  private int maxDataLine = Integer.MAX_VALUE;

  /**
   * Opens log/<name>.log for appending (a log already open is closed first)
   */
  public void open(String name) throws IOException
  {
    // Closing first keeps a second open from leaving the earlier writer unclosed.
    close();
    File dir = new File("log");
    // The result of mkdirs is not checked; when the folder cannot be made, the FileOutputStream
    // below throws instead.
    dir.mkdirs();
    // Append mode true keeps lines from earlier sessions, and the text is written as UTF-8
    // whatever the platform default is.
    out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, name + ".log"), true), StandardCharsets.UTF_8));
  }

  public void close()
  {
    if (out != null)
      out.close();
    // Setting out to null makes close safe to repeat and turns every later write call into a
    // no-op.
    out = null;
  }

  /**
   * Longest data text written by writeDataSend/writeDataRecv; a longer one is cut
   */
  public void setMaxDataLine(int maxDataLine)
  {
    this.maxDataLine = maxDataLine;
  }

  public void write(String text)
  {
    if (out == null)
      return;
    // Each line is prefixed with a timestamp down to milliseconds and one space.
    out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
    // Flushing after every line keeps the file complete up to the last call even if the program
    // stops.
    out.flush();
  }

  public void writeSeparator()
  {
    if (out == null)
      return;
    out.println("------------------------------------------------------------");
    out.flush();
  }

  public void writeError(String text)
  {
    write("ERROR: " + text);
  }

  public void writeError(Throwable e)
  {
    // Checked here as well because printStackTrace below writes to out directly, bypassing write.
    if (out == null)
      return;
    // The messages of the exception and its causes come first as one ERROR entry, then the full
    // stack trace.
    writeError(TngUtilities.exceptionText(e));
    e.printStackTrace(out);
    out.flush();
  }

  public void writeDataSend(TngBytes data)
  {
    // The whole buffer is logged; substring only reads, so the buffer's content and length stay as
    // they were.
    writeData("SEND", data.substring(0, data.length()));
  }

  public void writeDataSend(char c)
  {
    writeData("SEND", String.valueOf(c));
  }

  public void writeDataRecv(TngBytes data)
  {
    writeData("RECV", data.substring(0, data.length()));
  }

  /**
   * Bytes below 0x20 and 0x7F-0x9F by name (<STX>, <xNN>), the others decoded as ISO-8859-2
   */
  private void writeData(String direction, String bytes)
  {
    if (out == null)
      return;
    StringBuilder b = new StringBuilder(bytes.length() + 16);
    for (int i = 0; i < bytes.length(); i++) {
      char c = bytes.charAt(i);
      switch (c) {
        case 0x02: b.append("<STX>"); break;
        case 0x03: b.append("<ETX>"); break;
        case 0x06: b.append("<ACK>"); break;
        case 0x15: b.append("<NAK>"); break;
        case 0x1B: b.append("<ESC>"); break;
        case 0x1C: b.append("<FS>"); break;
        default:
          // Other control bytes are shown in hex, e.g. 0x0A becomes <x0A>; 0x7F-0x9F are named
          // too, since in ISO-8859-2 they are control characters, not letters.
          if (c < 0x20 || (c >= 0x7F && c < 0xA0))
            b.append(String.format("<x%02X>", (int)c));
          else
            b.append(c);
      }
    }
    // Decoding runs after the names are inserted; the names are ASCII and pass through unchanged,
    // while bytes 0xA0-0xFF become ISO-8859-2 letters.
    String h = TngConversion.iso8859_2ToUnicode(b.toString());
    // The cut counts decoded chars, names included: with maxDataLine 10, <STX>ABCDEFGH<ETX> is
    // logged as <STX>ABCDE..., while the count in parentheses stays the raw byte count, 10.
    if (h.length() > maxDataLine)
      h = h.substring(0, maxDataLine) + "...";
    write(direction + " (" + bytes.length() + "): " + h);
  }
}
