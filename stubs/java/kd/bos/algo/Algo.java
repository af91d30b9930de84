// Stand-in for the platform's data set engine entry: a scope whose data sets live in memory.
package kd.bos.algo;

public abstract class Algo {

    public static AlgoContext newContext() {
        return () -> { };
    }
}
