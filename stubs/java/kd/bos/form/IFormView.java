// Stand-in for the Cosmic platform's kd.bos.form.IFormView (written from this project's callers).
package kd.bos.form;

/** The open form a service was called from. */
public interface IFormView {

    void showTipNotification(String tip);

    <T> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);
}
