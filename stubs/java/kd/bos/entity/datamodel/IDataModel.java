// Stand-in for the Cosmic form data model (kd.bos.entity.datamodel.IDataModel).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Declares only some of the platform's IDataModel methods.
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
