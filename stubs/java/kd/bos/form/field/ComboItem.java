// Stand-in for the Cosmic platform's kd.bos.form.field.ComboItem (written from this project's callers).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One option of a combo list: the shown caption and the stored value. */
public class ComboItem {

    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
