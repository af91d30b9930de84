// Stand-in for the platform's resource manager: one language, the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
