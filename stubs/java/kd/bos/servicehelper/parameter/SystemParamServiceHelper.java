// Stand-in for the platform's system parameters: whether error pages show stack traces (JVM property showStackTrace).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("showStackTrace");
    }
}
