package com.galreto.jbitcoin24;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helper; the class holds no state.
 */
public class ConversionUtils {

  /**
   * Convert InputStream to String.
   * 
   * @param is
   *          stream to read
   * @return stream content
   */
  public static String toString(InputStream is) {

    try {

      // Uses the platform default charset, so non-ASCII content may decode differently between
      // machines.
      InputStreamReader isr = new InputStreamReader(is);

      char[] cbuf = new char[1024];
      StringBuffer sb = new StringBuffer();
      int read;
      try {
        while ((read = isr.read(cbuf)) != -1) {
          sb.append(cbuf, 0, read);
        }
      }
      finally {
        // Closes the reader and with it the passed stream, also when reading fails, so the
        // caller's stream is used up after this call.
        isr.close();
      }

      return sb.toString();

    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
