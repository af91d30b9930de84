// Stand-in for the platform's entry (grid) type.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
