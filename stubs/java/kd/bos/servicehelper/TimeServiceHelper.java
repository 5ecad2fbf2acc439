// Stand-in for the Cosmic platform's kd.bos.servicehelper.TimeServiceHelper (written from this project's callers).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
