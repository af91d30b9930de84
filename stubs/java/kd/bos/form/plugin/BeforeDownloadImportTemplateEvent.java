// Stand-in for the event before an import template is downloaded: the drop-down values per field.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeDownloadImportTemplateEvent extends EventObject {

    private final Map<String, List<String>> baseDataDropDownValues = new LinkedHashMap<>();

    public BeforeDownloadImportTemplateEvent(Object source) {
        super(source);
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }
}
