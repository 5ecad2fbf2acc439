// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.LocaleString (written from this project's callers).
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** A multi-language text; this stand-in has one language. */
public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
