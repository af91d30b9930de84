// Stand-in for the Cosmic list show parameter (kd.bos.list.ListShowParameter): a list or lookup (F7) to open.
package kd.bos.list;

import java.util.Arrays;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;
    private boolean lookUp;
    private Object[] selectedRows;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    @Override
    public String toString() {
        return super.toString() + " filters=" + listFilterParameter.all() + (lookUp ? " lookup" : "")
                + (multiSelect ? " multi" : "") + (selectedRows == null ? "" : " selected=" + Arrays.toString(selectedRows));
    }
}
