// Stand-in for the platform's transaction handle: commits on close.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    TXHandle() {
        Store.begin();
    }

    @Override
    public void close() {
        Store.commit();
    }
}
