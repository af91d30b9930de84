// Stand-in for the platform's tracer: opens spans; with no trace collector here a span only marks its scope.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
