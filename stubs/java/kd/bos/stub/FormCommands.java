// Stand-in for the Cosmic client's form handling: the console's form commands over a stack of open forms (the top one gets them).
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

public class FormCommands {

    private static final Deque<FormView> STACK = new ArrayDeque<>();
    private static final Deque<Object[]> CONFIRMS = new ArrayDeque<>();

    public static void register() {
        command("new", w -> show(params(new BillShowParameter(), w), null));
        command("open", w -> {
            BillShowParameter p = params(new BillShowParameter(), new String[] {w[0], w[1]});
            p.setPkId(Long.valueOf(w[2]));
            p.setStatus(OperationStatus.EDIT);
            show(p, null);
        });
        command("list", w -> show(params(new ListShowParameter(), w), null));
        command("set", w -> {
            AbstractFormDataModel m = model();
            Object value = value(m, w[1], w[2]);
            if (w.length > 3) {
                m.setValue(w[1], value, Integer.parseInt(w[3]));
            } else {
                m.setValue(w[1], value);
            }
        });
        command("addrow", w -> {
            for (int i = 0; i < (w.length > 2 ? Integer.parseInt(w[2]) : 1); i++) {
                print(w[1] + ": row " + model().createNewEntryRow(w[1]) + " added");
            }
        });
        command("delrow", w -> model().deleteEntryRow(w[1], Integer.parseInt(w[2])));
        command("select", w -> {
            int[] rows = new int[w.length - 2];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Integer.parseInt(w[i + 2]);
            }
            if (top() instanceof ListView) {
                ((ListView) top()).select(rows);
            } else {
                ((FormView) top()).select(w[1], rows);
            }
        });
        command("click", w -> ((FormView) top()).click(w[1], w.length > 2 ? Integer.parseInt(w[2]) : -1));
        command("f7", w -> f7((FormView) top(), w[1], w.length > 2 ? Integer.parseInt(w[2]) : -1));
        command("pick", w -> ((ListView) top()).pick(java.util.Arrays.copyOfRange(w, 1, w.length)));
        command("link", w -> ((FormView) top()).hyperLink(w[1], Integer.parseInt(w[2])));
        command("op", w -> top().invokeOperation(w[1]));
        command("answer", w -> answer("yes".equals(w[1])));
        command("close", w -> top().close());
        command("wait", w -> waitTasks());
        command("show", w -> show((FormView) top(), w.length > 1 ? w[1] : null));
    }

    private interface Action {
        void run(String[] words) throws Exception;
    }

    private static void command(String name, Action action) {
        Console.register(name, (c, words) -> action.run(words));
    }

    public static void print(String line) {
        Console.out().println(line);
    }

    /** the form that receives the commands */
    public static IFormView top() {
        if (STACK.isEmpty()) {
            throw new IllegalStateException("no open form");
        }
        return STACK.peek();
    }

    private static AbstractFormDataModel model() {
        return (AbstractFormDataModel) top().getModel();
    }

    /** FORM [k=v ...]: appId=X sets the app, the rest are custom parameters */
    private static <T extends FormShowParameter> T params(T p, String[] words) {
        p.setFormId(words[1]);
        for (int i = 2; i < words.length; i++) {
            String[] kv = words[i].split("=", 2);
            if ("appId".equals(kv[0])) {
                p.setAppId(kv[1]);
            } else {
                p.setCustomParam(kv[0], kv[1]);
            }
        }
        return p;
    }

    /** opens a form (a list for a ListShowParameter, else a bill or dynamic form) on top of the others */
    public static IFormView show(FormShowParameter p, IFormView parent) {
        try {
            return open(p instanceof ListShowParameter ? new ListView(p, (FormView) parent)
                    : new BillView(p, (FormView) parent, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in of " + p.getFormId() + ": " + e, e);
        }
    }

    /** opens a bill form on a given object, saved or not */
    public static IFormView openBill(String formId, DynamicObject data) {
        return openBill(formId, data, false);
    }

    /** opens a bill form on a given object; copied: the plug-ins get afterCopyData instead of afterLoadData */
    public static IFormView openBill(String formId, DynamicObject data, boolean copied) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        try {
            BillView view = new BillView(p, null, data);
            view.setCopied(copied);
            return open(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in of " + formId + ": " + e, e);
        }
    }

    private static FormView open(FormView view) {
        print("form: " + view.getFormShowParameter() + " page=" + view.getPageId()
                + (view.getParentView() == null ? "" : " parent=" + view.getParentView().getPageId()));
        STACK.push(view);
        view.open();
        return view;
    }

    static void closed(FormView view) {
        STACK.remove(view);
        print("closed: " + view.getPageId());
    }

    static void confirm(FormView view, ConfirmCallBackListener listener) {
        CONFIRMS.push(new Object[] {view, listener});
    }

    /**
     * Confirmations are answered newest first: answer pops the last queued one and calls the
     * asking plug-in's confirmCallBack directly, where the platform raises that callback when the
     * user closes the message box.
     */
    private static void answer(boolean yes) {
        if (CONFIRMS.isEmpty()) {
            throw new IllegalStateException("no confirmation to answer");
        }
        Object[] c = CONFIRMS.pop();
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(
                new MessageBoxClosedEvent(c[0], l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
    }

    /** a value typed on the console: "-" is empty ("" in a text field); a reference by id, or by number when not
     *  numeric; a multi-select field's references separated by commas */
    private static Object value(AbstractFormDataModel m, String field, String text) {
        IDataEntityProperty p = m.field(field);
        if ("-".equals(text)) {
            return ((DynamicProperty) p).getKind() == DynamicProperty.Kind.TEXT ? "" : null;
        }
        if (((DynamicProperty) p).getKind() == DynamicProperty.Kind.MREF) {
            List<Object> ids = new ArrayList<>();
            for (String item : text.split(",")) {
                ids.add(value(m, p, item));
            }
            return ids;
        }
        return value(m, p, text);
    }

    private static Object value(AbstractFormDataModel m, IDataEntityProperty p, String text) {
        if (p instanceof BasedataProp && !text.matches("\\d+")) {
            String base = base(m, (BasedataProp) p);
            DynamicObject row = QueryServiceHelper.queryOne(base, "id", new QFilter[] {new QFilter("number", "=", text)});
            if (row == null) {
                throw new IllegalArgumentException("no " + base + " numbered " + text);
            }
            return row.get("id");
        }
        return text;
    }

    /** the entity a reference field points to; for an item-class field, the entity named by its type field */
    private static String base(AbstractFormDataModel m, BasedataProp p) {
        return p.getKind() == DynamicProperty.Kind.ITEMREF ? (String) m.getValue(p.getTarget()) : p.getTarget();
    }

    /** the lookup of a reference field: beforeF7Select, then the list it opens with the resulting filters */
    private static void f7(FormView view, String field, int row) throws ReflectiveOperationException {
        AbstractFormDataModel m = (AbstractFormDataModel) view.getModel();
        IDataEntityProperty prop = m.field(field);
        String entry = m.entryOf(field);
        if (entry != null && row >= 0) {
            view.focus(entry, row);
        }
        ListShowParameter p = ShowFormHelper.createShowListForm(base(m, (BasedataProp) prop), false);
        p.setLookUp(true);
        BasedataEdit edit = view.getControl(field);
        if (edit instanceof UnitEdit && entry != null && m.getDataEntityType().getAllFields().containsKey("material")) {
            p.getListFilterParameter().getQFilters().add(((UnitEdit) edit).materialUnitFilter(m, m.getEntryCurrentRowIndex(entry)));
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, entry == null ? -1 : m.getEntryCurrentRowIndex(entry), p);
        for (Object l : view.listeners("f7", field).toArray()) {
            ((BeforeF7SelectListener) l).beforeF7Select(e);
        }
        if (e.isCancel()) {
            print("f7 " + field + ": cancelled");
            return;
        }
        ListView list = new ListView(p, view);
        list.setLookup(field, e.getRow());
        open(list);
    }

    /** lets background tasks run, delivering progress to the started bars, until they finish or their form closes */
    private static void waitTasks() throws InterruptedException {
        for (int round = 0; round < 1200; round++) {
            boolean busy = ThreadPools.running() > 0;
            List<ProgressBar> bars = new ArrayList<>();
            for (FormView v : STACK) {
                bars.addAll(v.progressBars());
            }
            for (ProgressBar bar : bars) {
                bar.progress();
            }
            if (!busy) {
                return;
            }
            Thread.sleep(50);
        }
        print("wait: tasks still running");
    }

    /** prints the top form: the header fields (or a list's rows), or the rows of one entry */
    private static void show(FormView view, String entry) {
        if (view instanceof ListView) {
            ((ListView) view).show();
            return;
        }
        AbstractFormDataModel m = (AbstractFormDataModel) view.getModel();
        if (entry == null) {
            StringBuilder line = new StringBuilder(view.getFormShowParameter().getFormId() + ":");
            fields(m, null, m.getDataEntity(), line);
            print(line.toString());
            if (!view.disabled().isEmpty()) {
                print("disabled: " + view.disabled());
            }
            return;
        }
        for (int i = 0; i < m.getEntryRowCount(entry); i++) {
            StringBuilder line = new StringBuilder(entry + "[" + i + "]:");
            fields(m, entry, m.getEntryRowEntity(entry, i), line);
            print(line.toString());
        }
    }

    private static void fields(AbstractFormDataModel m, String entry, DynamicObject obj, StringBuilder line) {
        for (Map.Entry<String, IDataEntityProperty> f : m.getDataEntityType().getAllFields().entrySet()) {
            if (f.getValue() instanceof EntryProp) {
                if (entry == null ? m.entryOf(f.getKey()) == null : entry.equals(m.entryOf(f.getKey()))) {
                    line.append(' ').append(f.getKey()).append("=[").append(obj.getDynamicObjectCollection(f.getKey()).size())
                            .append(" rows]");
                }
            } else if (entry == null ? m.entryOf(f.getKey()) == null : entry.equals(m.entryOf(f.getKey()))) {
                String value = format(obj.get(f.getKey()));
                if (!value.isEmpty()) {
                    line.append(' ').append(f.getKey()).append('=').append(value);
                }
            }
        }
    }

    /** a value as shown: a reference by its number (or name, or id), a decimal plain, a date as yyyy-MM-dd */
    static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String key : new String[] {"number", "billno", "name"}) {
                if (o.containsProperty(key) && o.get(key) != null && !o.get(key).toString().isEmpty()) {
                    return o.get(key).toString();
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(format(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                        ? ((DynamicObject) o).get("fbasedataid") : o));
            }
            return items.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }
}
