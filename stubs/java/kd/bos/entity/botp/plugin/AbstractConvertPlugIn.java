// Stand-in for the convert plug-in base: the handlers a convert rule's plug-ins override.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
