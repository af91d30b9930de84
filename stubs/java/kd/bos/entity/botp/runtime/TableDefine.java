// Stand-in for the BOTP table definition: the id of one entity's header or entry table.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;
    private final String entityNumber;

    public TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
