// Stands in for PlaceholderAPI; no part of the product.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** Resolves %identifier_params% text through the registered expansions. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** The text with each placeholder of a registered expansion replaced by its answer; others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Forgets every expansion (a new server starts with none). */
    public static void clear() {
        EXPANSIONS.clear();
    }

    /** Called by PlaceholderExpansion.register(). */
    public static boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        return id != null && EXPANSIONS.putIfAbsent(id.toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Called by PlaceholderExpansion.unregister(). */
    public static boolean unregister(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        return id != null && EXPANSIONS.remove(id.toLowerCase(Locale.ROOT), expansion);
    }
}
