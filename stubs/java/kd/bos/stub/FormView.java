// Stand-in for the Cosmic form view runtime (kd.bos.mvc.FormView): one open page with its plug-ins, controls, messages and operations.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;

public abstract class FormView implements IFormView {

    private static final AtomicInteger PAGES = new AtomicInteger();

    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final String pageId;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final PageCache cache;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        // Page ids here are the form id plus a counter shared by every form in the process, so the
        // third page opened overall, if its form is x, gets "x-3"; the platform generates its own
        // page ids instead.
        this.pageId = parameter.getFormId() + "-" + PAGES.incrementAndGet();
        this.cache = new PageCache(pageId);
    }

    protected void createPlugins(List<String> classNames) throws ReflectiveOperationException {
        for (String name : classNames) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    public void print(String line) {
        FormCommands.print(line);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    protected void fire(Consumer<AbstractFormPlugin> handler) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            handler.accept(p);
        }
    }

    public List<Object> listeners(String kind, String key) {
        return listeners.computeIfAbsent(kind + ":" + key, k -> new ArrayList<>());
    }

    /** opens the page: preOpenForm, initialize, registerListener, the data (new or loaded), then binding */
    public void open() {
        fire(p -> p.preOpenForm(new PreOpenFormEventArgs(this)));
        fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        load();
        bind();
    }

    protected abstract void load();

    protected void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        for (Map.Entry<String, List<Object>> l : new ArrayList<>(listeners.entrySet())) {
            if (l.getKey().startsWith("bind:")) {
                String entry = l.getKey().substring(5);
                List<RowDataEntity> rows = new ArrayList<>();
                for (int i = 0; i < getModel().getEntryRowCount(entry); i++) {
                    rows.add(new RowDataEntity(i, getModel().getEntryRowEntity(entry, i)));
                }
                for (Object o : rows.isEmpty() ? new Object[0] : l.getValue().toArray()) {
                    ((EntryGridBindDataListener) o).entryGridBindData(new EntryGridBindDataEvent(getControl(entry), rows));
                }
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    /** the focused row of an entry (the grid's current row) */
    public void focus(String entryKey, int row) {
        ((AbstractFormDataModel) getModel()).setEntryCurrentRowIndex(entryKey, row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** the progress bars of this page that were started */
    public List<ProgressBar> progressBars() {
        List<ProgressBar> bars = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isRunning()) {
                bars.add((ProgressBar) c);
            }
        }
        return bars;
    }

    /**
     * The control type is inferred from the key's prefix or from the property the key names in the
     * model, not from the form's layout metadata; for example, any key starting with "lbl" yields
     * a Label, whatever the form declares.
     */
    private Control createControl(String key) {
        if (key.startsWith("progressbar")) {
            return new ProgressBar(this, key);
        }
        if (key.startsWith("lbl") || key.startsWith("label")) {
            return new Label(this, key);
        }
        if (getModel() != null) {
            if (getModel().getDataEntityType().getAllEntities().containsKey(key)) {
                return new EntryGrid(this, key);
            }
            IDataEntityProperty p = getModel().getDataEntityType().getAllFields().get(key);
            if (p instanceof EntryProp) {
                return new EntryGrid(this, key);
            }
            if (p instanceof BasedataProp) {
                return "bd_measureunits".equals(((BasedataProp) p).getTarget()) ? new UnitEdit(this, key)
                        : new BasedataEdit(this, key);
            }
            if (p instanceof ComboProp) {
                return new ComboEdit(this, key);
            }
            if (p != null) {
                return new TextEdit(this, key);
            }
        }
        return new Control(this, key);
    }

    /** a click on a control (row: the entry row it is on, or -1): beforeClick, then click */
    public void click(String key, int row) {
        Control c = getControl(key);
        if (row >= 0 && getModel() != null) {
            focus(((AbstractFormDataModel) getModel()).entryOf(key), row);
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        List<Object> clicks = listeners("click", key);
        for (Object l : clicks.toArray()) {
            ((ClickListener) l).beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (Object l : clicks.toArray()) {
            ((ClickListener) l).click(new EventObject(c));
        }
    }

    /** rows selected in an entry grid; the first gets the focus */
    public void select(String entryKey, int[] rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    public void hyperLink(String field, int row) {
        String entry = ((AbstractFormDataModel) getModel()).entryOf(field);
        focus(entry, row);
        for (Object l : listeners("link", entry).toArray()) {
            ((HyperLinkClickListener) l).hyperLinkClick(new HyperLinkClickEvent(getControl(entry), field, row));
        }
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** deleted entry rows take their fields' enable state with them; the rows below keep theirs, moved up */
    public void rowsDeleted(String entryKey, int[] rows) {
        Map<String, Boolean> moved = new HashMap<>();
        for (String key : new ArrayList<>(enabled.keySet())) {
            int hash = key.indexOf('#');
            if (hash > 0 && entryKey.equals(((AbstractFormDataModel) getModel()).entryOf(key.substring(0, hash)))) {
                int row = Integer.parseInt(key.substring(hash + 1));
                Boolean enable = enabled.remove(key);
                if (Arrays.stream(rows).noneMatch(r -> r == row)) {
                    moved.put(key.substring(0, hash + 1) + (row - Arrays.stream(rows).filter(r -> r < row).count()), enable);
                }
            }
        }
        enabled.putAll(moved);
    }

    /** the fields and field rows set disabled */
    public List<String> disabled() {
        List<String> keys = new ArrayList<>();
        enabled.forEach((k, v) -> {
            if (!v) {
                keys.add(k);
            }
        });
        return keys;
    }

    /**
     * Messages and notifications only print a tagged line to the console; nothing is displayed and
     * nothing waits for the user.
     */
    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /**
     * No dialog is shown and the confirm type is ignored. The listener is queued, and the
     * plug-in's confirmCallBack runs only when the console's answer command pops it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        print("confirm: " + message + " [" + options + "] (answer yes|no)");
        FormCommands.confirm(this, listener);
    }

    @Override
    public void showForm(FormShowParameter p) {
        FormCommands.show(p, this);
    }

    /**
     * These refreshes do nothing here. On the platform, updateView pushes the model's current
     * values to the client display, which this console runtime does not have.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row, int column) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** closes unless a plug-in cancels beforeClosed; the opener's plug-in gets closedCallBack with the returned data */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        FormCommands.closed(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    /** a form operation: beforeDoOperation (cancel stops it: an unsuccessful result), the operation, afterDoOperation with its result */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey, OperateOption.create()) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            print("op " + operateKey + ": cancelled");
            return new OperationResult();
        }
        OperationResult result = execute(operateKey, op.getOption());
        StringBuilder line = new StringBuilder("op " + operateKey + ": " + (result.isSuccess() ? "success" : "failed"));
        StringBuilder errors = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.append(" | ").append(info.getMessage());
        }
        if (result.getMessage() != null && !errors.toString().contains(result.getMessage())) {
            line.append(" ").append(result.getMessage());
        }
        line.append(errors);
        print(line.toString());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected abstract ListSelectedRowCollection selectedRows();

    protected abstract OperationResult execute(String operateKey, OperateOption option);

    /** a form-only operation's result: nothing ran, nothing failed */
    protected static OperationResult done() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** the operation's registration: the form's metadata, else its entity's; null when neither declares it */
    protected String operationOwner(String formId, String operateKey) {
        for (String number : new String[] {formId, Meta.dataEntity(formId)}) {
            com.alibaba.fastjson.JSONObject meta = Meta.get(number);
            if (meta != null && meta.getJSONObject("operations") != null
                    && meta.getJSONObject("operations").containsKey(operateKey)) {
                return number;
            }
        }
        return null;
    }
}
