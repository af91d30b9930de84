// Stand-in for the platform's thread pools: real threads; every task is registered with kd.bos.stub.Tasks.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.stub.Tasks;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        return task -> Tasks.add(executor.submit(task));
    }
}
