// Stand-in for the arguments of afterConvert: the target bills made by the push.
package kd.bos.entity.botp.plugin.args;

import java.util.EventObject;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends EventObject {

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(Object source, ExtendedDataEntitySet targetExtDataEntitySet) {
        super(source);
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
