// Stand-in for the platform's basedata (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, Kind kind, String target, String displayName) {
        super(name, kind, target, displayName);
    }
}
