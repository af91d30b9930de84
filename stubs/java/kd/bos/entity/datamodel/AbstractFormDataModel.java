// Stand-in for the Cosmic form data model (kd.bos.entity.datamodel.AbstractFormDataModel): the form's object, its entries and their events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.FormView;

public abstract class AbstractFormDataModel implements IDataModel {

    protected final FormView view;
    protected final MainEntityType type;
    protected DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;

    protected AbstractFormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** the object the form shows (new or loaded) */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** the console never asks to save a changed form on close: nothing reads the flag */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    public IDataEntityProperty field(String key) {
        IDataEntityProperty p = type.getAllFields().containsKey(key) ? type.getAllFields().get(key) : type.getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("no field " + key + " in " + type.getName());
        }
        return p;
    }

    /** the key of the entry whose rows hold the field, null for a header field */
    public String entryOf(String key) {
        return entryKey(((DynamicProperty) field(key)).getParent());
    }

    private String entryKey(DynamicObjectType owner) {
        if (owner == type || owner.getName().equals(type.getName())) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() == owner) {
                return e.getKey();
            }
        }
        return owner.getName();
    }

    public EntryProp entryProp(String entryKey) {
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getProperties().containsKey(entryKey) && t.getProperty(entryKey) instanceof EntryProp) {
                return (EntryProp) t.getProperty(entryKey);
            }
        }
        throw new IllegalArgumentException("no entry " + entryKey + " in " + type.getName());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryKey(entryProp(entryKey).getParent());
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        return getEntryRowEntity(parent, getEntryCurrentRowIndex(parent)).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        if (!type.getAllFields().containsKey(key) && data.getDataEntityType().getProperty(key) instanceof EntryProp) {
            return getEntryEntity(key);
        }
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject obj = entry == null ? data : getEntryRowEntity(entry, row);
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (init == 0 && !same(old, now)) {
            ChangeData change = new ChangeData(entry == null ? 0 : row, obj, old, now);
            view.propertyChanged(new PropertyChangedArgs((DynamicProperty) field(key), new ChangeData[] {change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(entryProp(entryKey).getItemType()));
        renumber(rows);
        currentRows.put(entryKey, row);
        afterAddRow(entryKey, new RowDataEntity[] {new RowDataEntity(row, rows.get(row))});
        return row;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[setter.getCount()];
        for (int i = 0; i < added.length; i++) {
            DynamicObject row = new DynamicObject(entryProp(entryKey).getItemType());
            rows.add(row);
            for (int f = 0; f < setter.getFields().size(); f++) {
                row.set(setter.getFields().get(f), setter.getValue(i, f));
            }
            added[i] = new RowDataEntity(rows.size() - 1, row);
        }
        renumber(rows);
        if (added.length > 0) {
            afterAddRow(entryKey, added);
        }
    }

    private void afterAddRow(String entryKey, RowDataEntity[] rows) {
        view.afterAddRow(new AfterAddRowEventArgs(this, entryProp(entryKey), rows));
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int row : rowIndexs) {
            gone.add(rows.get(row));
        }
        rows.removeAll(gone);
        renumber(rows);
        currentRows.remove(entryKey);
        view.rowsDeleted(entryKey, rowIndexs);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        int[] all = new int[getEntryRowCount(entryKey)];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
