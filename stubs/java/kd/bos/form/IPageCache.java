// Stand-in for the Cosmic page cache (kd.bos.form.IPageCache).
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
