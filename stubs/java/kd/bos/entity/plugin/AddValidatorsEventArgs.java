// Stand-in for the platform's operation event: the validators an operation plug-in adds.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs extends EventObject {

    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(Object source, List<AbstractValidator> validators) {
        super(source);
        this.validators = validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
