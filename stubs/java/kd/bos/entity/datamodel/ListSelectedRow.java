// Stand-in for the Cosmic selected list row (kd.bos.entity.datamodel.ListSelectedRow): bill id, and entry id on entry lists.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String billNo;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Long getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue == null ? null : Long.valueOf(entryPrimaryKeyValue.toString());
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (entryPrimaryKeyValue == null ? "" : "/" + entryEntityKey + ":" + entryPrimaryKeyValue);
    }
}
