// Stand-in for the Cosmic lookup listener (kd.bos.form.field.events.BeforeF7SelectListener).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
