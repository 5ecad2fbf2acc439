// Stand-in for the Cosmic platform's kd.bos.servicehelper.DispatchServiceHelper (written from this project's callers).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls a micro-service of an app by name. The registry is the classpath files services.properties (this app's
 * services, src/main/resources) and other-apps/services.properties (other apps' stand-ins, stubs/resources):
 * "cloud/app/service = class name". The service object is made once with its no-arg constructor; the method is found by name
 * and argument count.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Object service = SERVICES.computeIfAbsent(key, DispatchServiceHelper::create);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Service " + key + " has no method " + methodName + " with " + params.length + " arguments");
    }

    private static Object create(String key) {
        String className = registry("services.properties").getProperty(key);
        if (className == null) {
            throw new IllegalArgumentException("No service registered as " + key + " (services.properties)");
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + className, e);
        }
    }

    /** All classpath files of this name, at the root and under other-apps/, merged. */
    public static Properties registry(String fileName) {
        Properties all = new Properties();
        try {
            for (String name : new String[]{fileName, "other-apps/" + fileName}) {
                Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }
}
