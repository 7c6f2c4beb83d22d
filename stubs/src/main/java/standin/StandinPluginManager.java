// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The loaded plug-ins by name, and the event bus over their @EventHandler methods. */
final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) {
    }

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    synchronized void add(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalArgumentException("A plug-in named " + plugin.getName() + " is already loaded");
        }
        plugins.put(plugin.getName(), plugin);
    }

    synchronized List<Plugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (method.getAnnotation(EventHandler.class) == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            // The annotation's priority and ignoreCancelled are not read: handlers run in order of
            // registration, and run for cancelled events too, while the server orders them by
            // priority and skips cancelled events for ignoreCancelled handlers.
            handlers.add(new Handler(plugin, listener, method, params[0]));
        }
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public void callEvent(Event event) {
        String name = event.getClass().getSimpleName();
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(name + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(name + " may only be triggered synchronously.");
        }
        for (Handler h : handlers) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + name + " to " + h.plugin.getName()
                        + " v" + h.plugin.getDescription().getVersion(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
