// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        Store.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.rollback();
        } else {
            Store.commit();
        }
    }
}
