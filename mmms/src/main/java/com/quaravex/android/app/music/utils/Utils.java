package com.quaravex.android.app.music.utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Utility methods for general purposes.
 */
public class Utils {

  /**
   * A fixed US locale makes parsing read '.' as the decimal point and ',' as grouping, whatever
   * the device locale.
   */
  public static final NumberFormat machineNumberFormat = NumberFormat.getInstance( Locale.US );

  /**
   * Parses a {@code String} into a {@code Number} instance, ignoring possible parsing errors.
   *
   * @param string the number to parse as {@link String}.
   * @return the number parsed as {@link Number} or {@code null} if a {@link ParseException} is
   * caught.
   */
  public static synchronized Number safeParseNumber(String string) {

    Number result = null;
    try {
      // parse reads the leading number and ignores trailing text: "1,234.5" gives 1234.5, and
      // "12abc" gives 12.
      result = machineNumberFormat.parse( string );
    } catch ( ParseException e ) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Formats the number given in the {@link Number} format to a human readable format given the
   * {@link Locale} to use.
   *
   * @param number the number to format.
   * @param locale the locale used to format the number to a human readable format.
   * @return the formatted number as a human readable format.
   */
  public static String toLocaleNumber(Number number, Locale locale) {

    return NumberFormat.getInstance( locale ).format( number );
  }

  /**
   * Formats the number given in the {@link String} format to a <b>human readable</b> format given
   * the {@link Locale} to use.
   *
   * @param s      the number to format. If the value is {@code null} or <em>blank</em>, the same
   *               value will be returned.
   * @param locale the locale used to format the number to a human readable format.
   * @return the formatted number as a human readable format.
   */
  public static String toLocaleNumber(String s, Locale locale) {

    // Whitespace-only input is not caught here; it fails to parse below and comes back unchanged.
    if ( s == null || "".equals( s ) ) {
      return s;
    }
    Number num = safeParseNumber( s );
    // Unparseable input is returned as given. "1234.5" with a German locale gives "1.234,5".
    return num != null ? toLocaleNumber( num, locale ) : s;
  }
}
