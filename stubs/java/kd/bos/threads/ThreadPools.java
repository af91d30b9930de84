// Stand-in for the platform's thread pools: real threads; the tasks are counted so the console's `wait` can let them end.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.stub.Console;

public class ThreadPools {

    private static final List<Future<?>> TASKS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        return task -> TASKS.add(executor.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Console.out().println("error: " + name + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }));
    }

    /** The number of started tasks that have not ended yet. */
    public static int running() {
        TASKS.removeIf(Future::isDone);
        return TASKS.size();
    }
}
