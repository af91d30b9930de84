// Stand-in for the platform's thread pool: runs tasks in the background.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
