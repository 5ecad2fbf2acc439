// Stand-in for the Cosmic platform's kd.bos.instance.Instance (written from this project's callers).
package kd.bos.instance;

import java.lang.management.ManagementFactory;

/** Identity of this running server instance. */
public class Instance {

    private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
