// Stand-in internals: the background tasks started through ThreadPools, so the console's `wait` can let them finish.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Tasks {

    private static final List<Future<?>> RUNNING = new ArrayList<>();

    public static synchronized void add(Future<?> task) {
        RUNNING.add(task);
    }

    /** Waits until every task started so far (and those they start) has ended; returns the errors they threw. */
    public static List<Throwable> awaitAll() throws InterruptedException {
        List<Throwable> errors = new ArrayList<>();
        while (true) {
            Future<?> task;
            synchronized (Tasks.class) {
                if (RUNNING.isEmpty()) {
                    return errors;
                }
                task = RUNNING.remove(0);
            }
            try {
                task.get();
            } catch (ExecutionException e) {
                errors.add(e.getCause());
            }
        }
    }
}
