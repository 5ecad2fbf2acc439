// Stand-in for the Cosmic platform's kd.bos.form.FormShowParameter (written from this project's callers).
package kd.bos.form;

/** How a form is (to be) opened: the form, the app it runs in and the custom parameters passed to it. */
public class FormShowParameter {

    private String appId;
    private String formId;
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(java.util.Map<String, Object> params) {
        customParams.putAll(params);
    }
}
