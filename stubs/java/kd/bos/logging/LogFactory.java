// Stand-in for the platform's log factory: errors go to stderr; info and debug too when the JVM property kd.log is true.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        boolean verbose = Boolean.getBoolean("kd.log");
        return new Log() {
            public void debug(String message) {
                if (verbose) {
                    System.err.println("DEBUG " + name + ": " + message);
                }
            }

            public void info(String message) {
                if (verbose) {
                    System.err.println("INFO " + name + ": " + message);
                }
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + ": " + e);
            }

            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }
        };
    }
}
