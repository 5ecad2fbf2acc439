// Stand-in for the Cosmic platform's kd.bos.dataentity.resource.ResManager (written from this project's callers).
package kd.bos.dataentity.resource;

/** Only one language here: a translated string is the given text (formatted when arguments are given). */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
