// Stand-in for the Cosmic platform's kd.bos.servicehelper.workflow.EventServiceHelper (written from this project's callers).
package kd.bos.servicehelper.workflow;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Raises a business event; its subscribers run in the background. Subscribers are listed in the classpath
 * files events.properties: "event number = class name[, class name ...]"; each has a no-arg constructor and
 * a method handleEvent(String eventNumber, String variables).
 */
public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        String classes = DispatchServiceHelper.registry("events.properties").getProperty(eventNumber, "");
        for (String className : classes.split(",")) {
            if (!className.isBlank()) {
                ThreadPools.executeOnce("event " + eventNumber, () -> {
                    try {
                        Object subscriber = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                        subscriber.getClass().getMethod("handleEvent", String.class, String.class).invoke(subscriber, eventNumber, variables);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Event subscriber " + className + " failed", e);
                    }
                });
            }
        }
    }
}
