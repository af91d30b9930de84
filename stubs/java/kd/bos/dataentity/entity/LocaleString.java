// Stand-in for the platform's multilingual text: one language here.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public boolean isEmpty() {
        return text == null || text.isEmpty();
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
