// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The name, version, main class and authors of a plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml().load(reader);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // Bukkit throws InvalidDescriptionException, checks the name's characters and turns its
        // spaces into underscores. Here errors are IllegalArgumentException and the name stays as
        // written.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        if (map.get("authors") instanceof List<?> list) {
            list.forEach(a -> authors.add(String.valueOf(a)));
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }
}
