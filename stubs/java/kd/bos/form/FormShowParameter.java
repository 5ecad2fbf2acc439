// Stand-in for the Cosmic platform's kd.bos.form.FormShowParameter (written from this project's callers).
package kd.bos.form;

/** How a form was opened; only the app it runs in is kept. */
public class FormShowParameter {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
