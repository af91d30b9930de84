// Stand-in for the platform's operation event: the fields an operation plug-in asks to be loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class PreparePropertysEventArgs extends EventObject {

    private final List<String> fieldKeys = new ArrayList<>();

    public PreparePropertysEventArgs(Object source) {
        super(source);
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
