// Stand-in for the platform's data set computing scope.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {

    @Override
    void close();
}
