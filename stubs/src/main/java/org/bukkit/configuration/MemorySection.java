// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested values addressed by dotted paths ("a.b.c"). */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /** Defaults of the whole tree; kept on the root only. */
    protected ConfigurationSection defaults;

    /** A root section. */
    public MemorySection() {
        // Bukkit's root constructor is protected and throws IllegalStateException unless the
        // object is a Configuration; this stub's is public and builds a plain root section, which
        // addDefault relies on.
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Whether the root copies its defaults into keys and saved text; overridden by file configurations. */
    protected boolean copiesDefaults() {
        return false;
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private Object getDefault(String path) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(absolute(path));
    }

    /** The section holding the last key of the path, or null; with create, missing sections are made. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // The path separator is always '.' here, whereas Bukkit reads it from the root's options,
        // where it can be changed.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(section, key);
                section.map.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        if (root.copiesDefaults() && root.defaults != null) {
            ConfigurationSection d = fullPath.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(fullPath);
            if (d != null) {
                keys.addAll(d.getKeys(deep));
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copiesDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof MemorySection || value instanceof Map) {
            MemorySection child = new MemorySection(section, key);
            child.fill(value instanceof MemorySection ? ((MemorySection) value).toMap(false) : (Map<?, ?>) value);
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    /** Copies a plain nested map into this section, maps becoming sections and keys becoming text. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) {
                MemorySection child = new MemorySection(this, key);
                child.fill((Map<?, ?>) e.getValue());
                map.put(key, child);
            } else if (e.getValue() != null) {
                map.put(key, e.getValue());
            }
        }
    }

    /** This section as plain nested maps (for writing), with the defaults folded in when asked. */
    protected Map<String, Object> toMap(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), plain(e.getValue(), withDefaults));
        }
        if (withDefaults && root.defaults instanceof MemorySection) {
            ConfigurationSection d = fullPath.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(fullPath);
            if (d instanceof MemorySection) {
                merge(out, ((MemorySection) d).toMap(false));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object mine = into.get(e.getKey());
            if (mine == null) {
                into.put(e.getKey(), e.getValue());
            } else if (mine instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) mine, (Map<String, Object>) e.getValue());
            }
        }
    }

    private static Object plain(Object value, boolean withDefaults) {
        if (value instanceof MemorySection) {
            return ((MemorySection) value).toMap(withDefaults);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(plain(o, withDefaults));
            }
            return list;
        }
        return value;
    }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value != null ? value : getDefault(path);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value != null ? value : def;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean && (Boolean) def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        String key = lastKey(path);
        MemorySection child = new MemorySection(section, key);
        section.map.put(key, child);
        return child;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new MemorySection();
        }
        root.defaults.set(absolute(path), value);
    }

    @Override
    public String toString() {
        // Bukkit prints only the path and the root's class name here; this stub also prints every
        // value of the section.
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + toMap(false) + "]";
    }
}
