// Stand-in for the Cosmic platform's kd.bos.extplugin.PluginProxy (written from this project's callers).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Calls the plug-ins of one extension point. The plug-ins are the default one (if any) and the implementations of
 * the extension interface registered with java.util.ServiceLoader (META-INF/services); with none, no one is called.
 */
public class PluginProxy<T> {

    private final String extPointName;
    private final List<T> plugins;

    private PluginProxy(String extPointName, List<T> plugins) {
        this.extPointName = extPointName;
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> cls, String extPointName, Predicate<T> filter) {
        List<T> plugins = new ArrayList<>();
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        for (T plugin : ServiceLoader.load(cls)) {
            if (filter == null || filter.test(plugin)) {
                plugins.add(plugin);
            }
        }
        return new PluginProxy<>(extPointName, plugins);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every plug-in in turn and returns their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    @Override
    public String toString() {
        return extPointName + plugins;
    }
}
