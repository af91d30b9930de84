// Stand-in for the platform's trace span: a timed scope closed by try-with-resources.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
