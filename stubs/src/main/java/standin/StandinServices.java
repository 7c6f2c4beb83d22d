// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/**
 * Holds one provider per service, so registering again replaces the earlier one, unlike Bukkit,
 * which keeps every registration ranked by priority.
 */
final class StandinServices implements ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

    <T> void register(Class<T> service, T provider, Plugin plugin) {
        providers.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    void unregisterAll(Plugin plugin) {
        providers.values().removeIf(p -> p.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
