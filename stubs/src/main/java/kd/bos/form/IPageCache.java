// Stand-in for the host's IPageCache: text values kept for one open view.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
