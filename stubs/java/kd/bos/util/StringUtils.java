// Stand-in for the platform's string utilities (kd.bos.util).
package kd.bos.util;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
