// Stand-in for the Cosmic platform's kd.bos.lang.Lang (written from this project's callers).
package kd.bos.lang;

import java.util.Locale;

/** Languages; get() gives the one of this process. */
public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        Locale locale = Locale.getDefault();
        if ("en".equals(locale.getLanguage())) {
            return en_US;
        }
        return "TW".equals(locale.getCountry()) ? zh_TW : zh_CN;
    }
}
