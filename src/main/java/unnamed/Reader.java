/*
 * Reads a world file: plain text holding whitespace-separated decimal integers. The first number
 * is the file's version; each read call takes the next number, and the vector reads take two
 * (x, then y). Positions, lengths and other fixed-point values are written in the engine's own
 * units (4096 to a pixel). At the end of the data every read gives -1, which also ends the
 * section loop of ContactPool.readFrom.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class Reader {
  private InputStream in;
  private int version;

  public Reader(InputStream in) {
    this.in = in;
    this.version = readInt();
  }

  public final int getVersion() {
    return this.version;
  }

  public final int readInt() {
    if (this.in == null) {
      return -1;
    }
    try {
      int c = this.in.read();
      while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
        c = this.in.read();
      }
      if (c < 0) {
        return -1;
      }
      boolean negative = c == '-';
      if (negative) {
        c = this.in.read();
      }
      int value = 0;
      while (c >= '0' && c <= '9') {
        value = value * 10 + (c - '0');
        c = this.in.read();
      }
      return negative ? -value : value;
    } catch (IOException e) {
      return -1;
    }
  }

  public final int readByte() {
    return readInt();
  }

  public final int readCount() {
    return readInt();
  }

  public final int readFlags() {
    return readInt();
  }

  public final int readFixed() {
    return readInt();
  }

  public final int readOffset() {
    return readInt();
  }

  public final int readValue() {
    return readInt();
  }

  public final Vec2 readVector() {
    int x = readInt();
    return new Vec2(x, readInt());
  }

  /**
   * Passes over a block: a count, then that many numbers.
   */
  public final void skip() {
    for (int n = readInt(); n > 0; n--) {
      readInt();
    }
  }

  public final void finish() {
    try {
      if (this.in != null) {
        this.in.close();
      }
    } catch (IOException e) {
    }
    this.in = null;
  }
}
