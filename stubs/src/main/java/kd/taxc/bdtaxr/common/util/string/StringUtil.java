// Stand-in for the tax base module's string utilities.
package kd.taxc.bdtaxr.common.util.string;

import java.util.Collection;

public class StringUtil {

    public static String join(Collection<?> items, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            joined.append(joined.length() > 0 ? separator : "").append(item);
        }
        return joined.toString();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Drops all white space. */
    public static String formatStringNoBlank(String text) {
        return text == null ? null : text.replaceAll("\\s", "");
    }
}
