/*
 * Queries the Modrinth API for a project's published versions and picks the one with the latest
 * publish date. When that version is numerically newer than the running plugin's version, it logs
 * it and messages online players who hold the notify permission. startPeriodicChecks runs one
 * check at once, then repeats checkNow every interval through the Bukkit scheduler, Folia's global
 * region scheduler found by reflection, or its own executor when there is no plugin. checkNow,
 * parseLatestFromJson and isVersionNewer handle each check, and lastChecked and latestVersion are
 * the cache they share across runs. Failures end in an empty Optional and a log line rather than
 * an exception.
 */
package net.dalrador.craft.enchantbooks.common.version;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a Modrinth project's latest published versions and notifies permitted players when a newer
 * version exists. This checker is best-effort, cheap, and avoids failing the plugin if
 * the remote API or Modrinth is unavailable.
 */
public class VersionChecker {
    /**
     * The trailing slash matters: checkNow resolves "<projectId>/version" against this URI, and
     * without the slash resolve would replace the last path segment instead of appending to it.
     */
    private static final URI DEFAULT_API_BASE = URI.create("https://api.modrinth.com/v2/project/");
    private static final Duration DEFAULT_INTERVAL = Duration.ofHours(6);

    private final Plugin plugin;
    private final String projectId;
    private final String currentVersion;
    private final HttpClient httpClient;
    private final URI apiBase;
    private final boolean notifyEnabled;
    private final String notifyPermission;

    /**
     * EPOCH together with a null version means nothing is cached, so the first checkNow with a
     * client goes to the network.
     */
    private Instant lastChecked = Instant.EPOCH;
    private String latestVersion = null;
    private Duration interval = DEFAULT_INTERVAL;

    public VersionChecker(Plugin plugin, String projectId, boolean notifyEnabled, String notifyPermission) {
        // With a null plugin the current version is empty, which turns off the newer-version
        // comparison while still fetching and caching the latest version.
        this(plugin, projectId, plugin == null ? "" : getPluginVersion(plugin), createHttpClient(), DEFAULT_API_BASE, notifyEnabled, notifyPermission);
    }

    /**
     * A null client makes startPeriodicChecks and checkNow return at once, so the checker does
     * nothing.
     */
    private static HttpClient createHttpClient() {
        try { return HttpClient.newHttpClient(); } catch (Exception e) { return null; }
    }

    /**
     * Tries the Implementation-Version of the plugin class's package first, ignoring null or blank
     * values, then the plugin description's version; a missing value or an exception gives an
     * empty string.
     */
    private static String getPluginVersion(Plugin plugin) {
        if (plugin == null) return "";
        Package pkg = plugin.getClass().getPackage();
        if (pkg != null) {
            String impl = pkg.getImplementationVersion();
            if (impl != null && !impl.isBlank()) return impl;
        }
        try {
            String descVer = plugin.getDescription() == null ? null : plugin.getDescription().getVersion();
            return descVer == null ? "" : descVer;
        } catch (Exception e) {
            return "";
        }
    }

    public VersionChecker(Plugin plugin, String projectId, String currentVersion, HttpClient httpClient, URI apiBase, boolean notifyEnabled, String notifyPermission) {
        this.plugin = plugin;
        this.projectId = projectId;
        this.currentVersion = currentVersion == null ? "" : currentVersion;
        this.httpClient = httpClient;
        this.apiBase = apiBase;
        this.notifyEnabled = notifyEnabled;
        this.notifyPermission = notifyPermission;
    }

    public void setInterval(Duration interval) {
        // Null, zero and negative durations are ignored, so the interval stays positive. A new
        // value changes the cache window at once but not a timer already started, because
        // startPeriodicChecks reads it only when called.
        if (interval != null && !interval.isNegative() && !interval.isZero()) this.interval = interval;
    }

    public Duration getInterval() { return interval; }

    /** Start periodic checks using plugin scheduler if available. */
    public void startPeriodicChecks() {
        if (this.httpClient == null) return;
        // initial check async
        checkNow().thenAccept(opt -> {});

        if (plugin != null) {
            // Periods are in server ticks at 20 per second, so the default of 6 hours gives 21600
            // × 20 = 432000 ticks, used as both delay and period.
            long ticks = interval.getSeconds() * 20L;
            try {
                // Prefer the normal Bukkit scheduler first. If the runtime throws UnsupportedOperationException,
                // attempt to locate and call Folia's GlobalRegionScheduler reflectively; if that's not available
                // either, perform a one-off check as a safe fallback instead of failing outright.
                plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> checkNow(), ticks, ticks);
            } catch (UnsupportedOperationException e) {
                // Try Folia global region scheduler via reflection if present on the runtime
                boolean scheduled = false;
                try {
                    Object server = plugin.getServer();
                    // A missing method or a failed invocation lands in the catch and leaves
                    // scheduled false.
                    Method m = server.getClass().getMethod("getGlobalRegionScheduler");
                    Object globalScheduler = m.invoke(server);
                    Method runAtFixedRate = globalScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
                    runAtFixedRate.invoke(globalScheduler, plugin, (Consumer<Object>) task -> checkNow(), ticks, ticks);
                    scheduled = true;
                } catch (Exception inner) {
                    // not available; fall back
                }
                if (!scheduled) {
                    log(Level.WARNING, "Folia GlobalRegionScheduler not available, running one-off version check instead of periodic scheduling");
                    checkNow().thenAccept(opt -> {});
                }
            }
        } else {
            // With no plugin there is no server scheduler, so a single-thread executor repeats the
            // check in whole seconds.
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> checkNow(), interval.toSeconds(), interval.toSeconds(), TimeUnit.SECONDS);
        }
    }

    /** Perform a check, reusing the cached result if it is recent, and cache the result. */
    public CompletableFuture<Optional<String>> checkNow() {
        if (this.httpClient == null) return CompletableFuture.completedFuture(Optional.empty());
        // Skip if recently checked
        if (Instant.now().minus(interval).isBefore(lastChecked) && latestVersion != null) {
            // The cache is reused while lastChecked lies within the last interval: with 6 hours, a
            // check started 2 hours ago is reused and one started 7 hours ago is not.
            return CompletableFuture.completedFuture(Optional.of(latestVersion));
        }

        // With project id p this requests .../v2/project/p/version; a timeout or network error
        // completes exceptionally and is handled by exceptionally below.
        URI endpoint = apiBase.resolve(projectId + "/version");
        HttpRequest req = HttpRequest.newBuilder().uri(endpoint).timeout(Duration.ofSeconds(10)).GET().build();
        Instant started = Instant.now();
        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString()).<Optional<String>>thenApply(resp -> {
            // Any status outside 200–299 leaves the cache untouched and yields empty.
            if (resp.statusCode() / 100 != 2) {
                log(Level.WARNING, "Modrinth API returned status " + resp.statusCode());
                return Optional.empty();
            }
            try {
                Optional<String> found = parseLatestFromJson(resp.body());
                found.ifPresent(latest -> {
                    // The cache is updated before the comparison, so it is refreshed even if the
                    // comparison below throws. It counts from when the request started, so the
                    // next periodic check is not skipped.
                    latestVersion = latest;
                    lastChecked = started;
                    if (!currentVersion.isEmpty() && isVersionNewer(currentVersion, latest)) {
                        String message = String.format("A new version of %s is available: %s (current: %s). See https://modrinth.com/project/%s",
                                plugin == null ? projectId : plugin.getName(), latest, currentVersion, projectId);
                        log(Level.INFO, message);
                        // Players get the same text as the log line.
                        if (notifyEnabled && plugin != null && notifyPermission != null) {
                            plugin.getServer().getOnlinePlayers().stream()
                                    .filter(p -> p.hasPermission(notifyPermission))
                                    .forEach(p -> p.sendMessage(message));
                        }
                    } else {
                        log(Level.FINE, "No new version found for " + projectId);
                    }
                });
                // Returns the remote latest version whether or not it is newer, not an update
                // flag.
                return found;
            } catch (Exception e) {
                log(Level.WARNING, "Failed parsing Modrinth response: " + e.getMessage());
                return Optional.empty();
            }
        }).exceptionally(ex -> {
            log(Level.WARNING, "Version check failed: " + ex.getMessage());
            return Optional.empty();
        });
    }

    /**
     * Keeps the version_number of the entry with the strictly latest date_published, so on equal
     * dates the earlier entry wins. Entries lacking either field, or whose date OffsetDateTime
     * cannot parse, are skipped; an empty array gives an empty Optional. A body that is not an
     * array, or a non-object element, raises JSONException, which is rewrapped for checkNow's
     * catch.
     */
    private Optional<String> parseLatestFromJson(String body) throws IOException {
        try {
            JSONArray root = new JSONArray(body);

            OffsetDateTime latestDate = null;
            String latestVer = null;

            for (int i = 0; i < root.length(); i++) {
                JSONObject n = root.getJSONObject(i);

                if (n.has("version_number") && n.has("date_published")) {
                    String ver = n.getString("version_number");
                    String date = n.getString("date_published");

                    try {
                        OffsetDateTime odt = OffsetDateTime.parse(date);
                        if (latestDate == null || odt.isAfter(latestDate)) {
                            latestDate = odt;
                            latestVer = ver;
                        }
                    } catch (DateTimeParseException ignored) {}
                }
            }

            return Optional.ofNullable(latestVer);

        } catch (JSONException e) {
            throw new IOException("Failed to parse JSON response", e);
        }
    }

    // Compares the numeric parts of two version strings
    public static boolean isVersionNewer(String current, String latest) {
        // Numbers are compared position by position, with missing positions read as 0. "1.2"
        // against "1.10" gives [1,2] against [1,10], and 10 > 2 makes it newer. "1.0" against
        // "1.0.0" is equal at every position and not newer, and so is "1.0-beta" against "1.0".
        if (current == null || latest == null) return false;
        if (current.equals(latest)) return false;

        int[] a = extractInts(current);
        int[] b = extractInts(latest);
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int ai = i < a.length ? a[i] : 0;
            int bi = i < b.length ? b[i] : 0;
            if (bi > ai) return true;
            if (bi < ai) return false;
        }

        // fallback lexicographic, only for versions without digits
        return len == 0 && latest.compareTo(current) > 0;
    }

    private static int[] extractInts(String v) {
        // Each run of digits becomes one element, so "v2.10-rc3" yields [2, 10, 3]. A run too
        // large for an int makes parseInt throw, which in checkNow ends in the parse-failure
        // warning.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(v);
        List<Integer> parts = new ArrayList<>();
        while (m.find()) {
            parts.add(Integer.parseInt(m.group(1)));
        }
        // A string with no digits gives an empty array. When both have none, the comparison falls
        // through to the lexicographic fallback.
        return parts.stream().mapToInt(Integer::intValue).toArray();
    }

    private void log(Level lvl, String msg) {
        // Without a plugin, messages go to a java.util.logging logger named after this class.
        if (plugin != null) plugin.getLogger().log(lvl, msg);
        else Logger.getLogger(VersionChecker.class.getName()).log(lvl, msg);
    }
}
