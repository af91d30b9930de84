// Stand-in for the platform's transaction manager.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
