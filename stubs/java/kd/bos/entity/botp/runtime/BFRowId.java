// Stand-in for the BOTP row id: main table id, bill id and entry id of a tracked row.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
                && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, entryId);
    }
}
