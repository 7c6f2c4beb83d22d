package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.HashMap;
import java.util.Map;

import net.dalrador.craft.enchantbooks.common.util.ConfigManager;

/**
 * Configuration management for the message queue system.
 * 
 * <p>This class handles loading and managing configuration values for
 * message queue backends, rate limiting, and queue management.</p>
 */
public class MessageQueueConfig {
    
    private final ConfigManager config;
    
    /**
     * Creates a new MessageQueueConfig.
     * 
     * @param config The plugin's configuration
     */
    public MessageQueueConfig(ConfigManager config) {
        this.config = config;
        // Defaults are applied every time a MessageQueueConfig is constructed.
        setDefaults();
    }
    
    /**
     * Sets default configuration values.
     */
    private void setDefaults() {
        // Discord backend defaults
        config.setDefault("messaging.backends.discord.enabled", true);
        // The default webhook is empty, and empty URLs are skipped. Out of the box no webhook is
        // found, so no Discord backend is registered.
        config.setDefault("messaging.backends.discord.webhooks.default", "");
        config.setDefault("messaging.backends.discord.username", "ServerBot");
        config.setDefault("messaging.backends.discord.avatar-url", "");
        
        // Rate limiting defaults
        config.setDefault("messaging.rate-limit.messages-per-minute", 30);
        config.setDefault("messaging.rate-limit.burst-limit", 10);
        
        // Queue management defaults
        config.setDefault("messaging.queue.max-size", 1000);
        config.setDefault("messaging.queue.processing-interval-seconds", 5);
        
        // HTTP client defaults
        config.setDefault("messaging.http.timeout-seconds", 30);
        config.setDefault("messaging.http.retry-count", 3);
        config.setDefault("messaging.http.retry-delay-seconds", 5);
        
        // General settings
        config.setDefault("messaging.enabled", true);
        config.setDefault("messaging.default-destination", "discord:default");
    }
    
    /**
     * Checks if the messaging system is enabled.
     * 
     * @return true if messaging is enabled
     */
    public boolean isMessagingEnabled() {
        return config.getBoolean("messaging.enabled", true);
    }
    
    /**
     * Gets the default destination for messages.
     * 
     * @return Default destination string
     */
    public String getDefaultDestination() {
        // Fall back to 'discord' when not configured
        return config.getString("messaging.default-destination", "discord", new String[]{"discord"});
    }
    
    /**
     * Checks if Discord backend is enabled.
     * 
     * @return true if Discord backend is enabled
     */
    public boolean isDiscordBackendEnabled() {
        return config.getBoolean("messaging.backends.discord.enabled", true);
    }
    
    /**
     * Gets the Discord webhook URL.
     * 
     * @return Webhook URL, or empty string if not configured
     * @deprecated Use getDiscordWebhookUrls() for support of multiple webhooks
     */
    @Deprecated
    public String getDiscordWebhookUrl() {
        // This reads only the legacy webhook-url key and ignores the webhooks section.
        return config.getUrl("messaging.backends.discord.webhook-url", "");
    }
    
    /**
     * Gets all configured Discord webhook URLs.
     * 
     * <p>The configuration section should have the following structure:
     * <pre>
     * backends:
     *   discord:
     *     webhooks:
     *       default: "https://discord.com/api/webhooks/..."
     *       bugs: "https://discord.com/api/webhooks/..."
     *       admin: "https://discord.com/api/webhooks/..."
     * </pre>
     * </p>
     * 
     * @return Map of webhook names to URLs
     */
    public Map<String, String> getDiscordWebhookUrls() {
        // HashMap, so the order of names is unspecified.
        Map<String, String> webhooks = new HashMap<>();
        
        // Legacy single webhook-url format, used as the default webhook
        String legacyUrl = config.getUrl("messaging.backends.discord.webhook-url", "");
        // The legacy URL is stored under "default" first, so a named entry below can replace it.
        if (!legacyUrl.isEmpty()) {
            webhooks.put("default", legacyUrl);
        }
        
        // Entries in the webhooks map override the legacy URL
        String webhooksPath = "messaging.backends.discord.webhooks";
        // If both webhook-url and webhooks.default are set, webhooks.default wins. An empty
        // webhooks.default does not remove the legacy URL, because empty entries are skipped.
        if (config.getConfig().isConfigurationSection(webhooksPath)) {
            // Only direct children of the webhooks section are read.
            for (String key : config.getConfig().getConfigurationSection(webhooksPath).getKeys(false)) {
                String url = config.getUrl(webhooksPath + "." + key, "");
                if (!url.isEmpty()) {
                    webhooks.put(key, url);
                }
            }
        }
        
        return webhooks;
    }
    
    /**
     * Gets a specific Discord webhook URL by name.
     * 
     * @param name Name of the webhook configuration
     * @return Webhook URL, or empty string if not found
     */
    public String getDiscordWebhookUrl(String name) {
        // A null or blank name is treated as "default".
        if (name == null || name.trim().isEmpty()) {
            name = "default";
        }
        
        // Try named webhook first
        String url = config.getUrl("messaging.backends.discord.webhooks." + name, "");
        // The named entry is checked before the legacy key, matching the precedence in
        // getDiscordWebhookUrls.
        if (!url.isEmpty()) {
            return url;
        }
        
        // Fall back to legacy webhook-url for 'default'
        if ("default".equals(name)) {
            return config.getUrl("messaging.backends.discord.webhook-url", "");
        }
        
        return "";
    }
    
    /**
     * Gets the Discord bot username.
     * 
     * @return Bot username
     */
    public String getDiscordUsername() {
        return config.get("messaging.backends.discord.username", "ServerBot");
    }
    
    /**
     * Gets the Discord avatar URL.
     * 
     * @return Avatar URL, or empty string if not configured
     */
    public String getDiscordAvatarUrl() {
        return config.getUrl("messaging.backends.discord.avatar-url", "");
    }
    
    /**
     * Gets the maximum messages per minute.
     * 
     * @return Messages per minute limit
     */
    public int getRateLimitPerMinute() {
        return config.getPositiveInt("messaging.rate-limit.messages-per-minute", 30);
    }
    
    /**
     * Gets the burst limit for rate limiting.
     * 
     * @return Burst limit
     */
    public int getBurstLimit() {
        return config.getPositiveInt("messaging.rate-limit.burst-limit", 10);
    }
    
    /**
     * Gets the maximum queue size.
     * 
     * @return Maximum queue size
     */
    public int getMaxQueueSize() {
        return config.getPositiveInt("messaging.queue.max-size", 1000);
    }
    
    /**
     * Gets the queue processing interval in seconds.
     * 
     * @return Processing interval in seconds
     */
    public int getQueueProcessingIntervalSeconds() {
        // The bounds passed are 1 to 300 seconds, with 5 as the default.
        return config.getInt("messaging.queue.processing-interval-seconds", 5, 1, 300);
    }
    
    /**
     * Gets the HTTP timeout in seconds.
     * 
     * @return HTTP timeout in seconds
     */
    public int getHttpTimeoutSeconds() {
        // The bounds passed are 5 to 300 seconds. DiscordWebhookBackend does not read this value
        // and sets its own 10 s connect timeout.
        return config.getInt("messaging.http.timeout-seconds", 30, 5, 300);
    }
    
    /**
     * Gets the number of HTTP retries.
     * 
     * @return Number of retries
     */
    public int getHttpRetryCount() {
        // The bounds passed are 0 to 10 retries. 0 means a single attempt.
        return config.getInt("messaging.http.retry-count", 3, 0, 10);
    }
    
    /**
     * Gets the delay between HTTP retries in seconds.
     * 
     * @return Retry delay in seconds
     */
    public int getHttpRetryDelaySeconds() {
        return config.getInt("messaging.http.retry-delay-seconds", 5, 1, 60);
    }
}
