// Stand-in for the BOTP report of one pushed source entry row.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {

    private final int entrySeq;

    public SourceRowReport(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public int getEntrySeq() {
        return entrySeq;
    }
}
