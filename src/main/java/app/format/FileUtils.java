/*
 * Drops everything from the last dot; text without a dot returns unchanged.
 */
package app.format;

public class FileUtils {
    public static String removeExtension(String s) {
        if (s.lastIndexOf(".") != -1) {
            return s.substring(0, s.lastIndexOf("."));
        } else {
            return s;
        }
    }
}
