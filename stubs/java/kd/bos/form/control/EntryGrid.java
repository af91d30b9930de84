// Stand-in for the Cosmic entry grid (kd.bos.form.control.EntryGrid): the selected rows and the grid listeners of one entry.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.FormView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private int pageRows = 20;

    public EntryGrid(IFormView view, String key) {
        super(view, key);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listen("bind", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("link", listener);
    }

    /** no plug-in handles a row click: nothing to call back */
    public void addRowClickListener(RowClickEventListener listener) {
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        ((FormView) view).focus(getKey(), focusRow);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** a display property of a column (e.g. "fc", the font colour): printed */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        ((FormView) view).print("column " + getKey() + "." + fieldKey + " " + property + "=" + value);
    }

    public int getPageRow() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
