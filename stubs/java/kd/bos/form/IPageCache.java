// Stand-in for the Cosmic platform's kd.bos.form.IPageCache (written from this project's callers).
package kd.bos.form;

/** String values kept for one page. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
