// Stand-in for the import column mapping of an entity or entry: the imported columns and the entries.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ImportEntityMapping {

    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    public static class ColInfo {

        private final IDataEntityProperty property;

        public ColInfo(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public String getDisplayName() {
            return property.getDisplayName().toString();
        }
    }
}
