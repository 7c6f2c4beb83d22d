package net.dalrador.craft.enchantbooks.common.messaging;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discord webhook backend implementation for sending messages to Discord channels via webhooks.
 * 
 * <p>This backend sends messages to Discord using webhook URLs. Each webhook URL
 * corresponds to a specific Discord channel and requires no bot token - just the
 * webhook URL obtained from Discord's channel settings.</p>
 */
class DiscordWebhookBackend implements Backend {
    
    private final HttpClient httpClient;
    private final Map<String, String> webhookUrls;
    
    /**
     * Creates a new DiscordWebhookBackend with multiple webhook URLs.
     * 
     * @param webhookUrls Map of webhook names to URLs
     */
    DiscordWebhookBackend(Map<String, String> webhookUrls) {
        if (webhookUrls == null) {
            throw new IllegalArgumentException("webhookUrls cannot be null");
        }
        // Map.copyOf rejects null names or URLs, so a null entry fails construction with
        // NullPointerException.
        this.webhookUrls = Map.copyOf(webhookUrls); // Create immutable copy
        // Only connecting is bounded, at 10 s. The request itself has no timeout set here.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }
    
    @Override
    public String getName() {
        return "discord";
    }
    
    @Override
    public Set<String> getSupportedDestinations() {
        // Names map to prefixed destinations: a webhook named "bugs" becomes "discord:bugs".
        return webhookUrls.keySet().stream()
                .map(name -> "discord:" + name)
                .collect(Collectors.toSet());
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(String destination, Message message) {
        // Extract webhook name from destination (format: "discord:webhookName")
        String webhookName = "default";
        // Destinations are read this way: "discord:bugs" becomes "bugs", an unprefixed value is
        // taken as the name itself, and null means "default".
        if (destination != null) {
            if (destination.startsWith("discord:")) {
                webhookName = destination.substring("discord:".length());
            } else {
                webhookName = destination;
            }
        }
        
        String webhookUrl = webhookUrls.get(webhookName);
        // An unknown name or empty URL yields false without any request.
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }

        if (message == null) {
            return CompletableFuture.completedFuture(false);
        }

        // supplyAsync without an executor runs on the common ForkJoinPool. The blocking send below
        // holds one of its threads until the response arrives.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JSONObject payload = createDiscordPayload(message);
                
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(webhookUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                        .build();
                
                // Every status other than 204, including 200, is reported as false.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                
                // Discord returns 204 No Content for successful webhook calls
                return response.statusCode() == 204;
                
            } catch (Exception e) {
                // Errors become false, never an exceptional future, and are printed to stderr
                // rather than to the plugin logger.
                System.err.println("Failed to send Discord webhook: " + e.getMessage());
                return false;
            }
        });
    }
    
    /**
     * Creates a Discord webhook payload from a Message.
     * Uses simplified Discord message format compatible with webhook API.
     * 
     * @param message The message to convert
     * @return JSONObject payload for Discord webhook
     */
    private JSONObject createDiscordPayload(Message message) {
        JSONObject payload = new JSONObject();
        
        // Handle DiscordEmbedMessage specifically
        if (message instanceof DiscordEmbedMessage) {
            // For embed messages getContent is ignored. Only getTextContent, getEmbeds and the
            // metadata are used.
            DiscordEmbedMessage discordMessage = (DiscordEmbedMessage) message;
            
            // Add text content if present
            if (discordMessage.getTextContent() != null && !discordMessage.getTextContent().isEmpty()) {
                // Null or empty text leaves "content" out of the payload entirely.
                payload.put("content", discordMessage.getTextContent());
            }
            
            // Add embeds if present
            if (!discordMessage.getEmbeds().isEmpty()) {
                payload.put("embeds", createEmbedsArray(discordMessage.getEmbeds()));
            }
            
            // Add custom username and avatar from metadata
            if (discordMessage.getMetadata().containsKey("username")) {
                payload.put("username", discordMessage.getMetadata().get("username"));
            }
            if (discordMessage.getMetadata().containsKey("avatar_url")) {
                payload.put("avatar_url", discordMessage.getMetadata().get("avatar_url"));
            }
            
        } else {
            // Handle basic Message
            Object content = message.getContent();
            if (content != null) {
                // Any content object is sent as its toString value.
                payload.put("content", content.toString());
            }
            
            // Add custom username and avatar from metadata
            if (message.getMetadata().containsKey("username")) {
                // Metadata values are placed in the payload unchanged, without type checks.
                payload.put("username", message.getMetadata().get("username"));
            }
            if (message.getMetadata().containsKey("avatar_url")) {
                payload.put("avatar_url", message.getMetadata().get("avatar_url"));
            }
        }
        
        return payload;
    }
    
    /**
     * Creates the embeds array for the Discord payload.
     * Supports rich embeds as defined in Discord API documentation.
     * 
     * @param embeds List of Discord embeds
     * @return JSONArray of embed objects
     */
    private JSONArray createEmbedsArray(List<DiscordEmbedMessage.Embed> embeds) {
        JSONArray embedsArray = new JSONArray();
        
        for (DiscordEmbedMessage.Embed embed : embeds) {
            JSONObject embedJson = new JSONObject();
            
            if (embed.getTitle() != null) embedJson.put("title", embed.getTitle());
            if (embed.getDescription() != null) embedJson.put("description", embed.getDescription());
            if (embed.getUrl() != null) embedJson.put("url", embed.getUrl());
            if (embed.getTimestamp() != null) embedJson.put("timestamp", embed.getTimestamp());
            if (embed.getColor() != null) embedJson.put("color", embed.getColor());
            
            // Footer
            if (embed.getFooter() != null) {
                JSONObject footerJson = new JSONObject();
                footerJson.put("text", embed.getFooter().getText());
                if (embed.getFooter().getIconUrl() != null)
                    footerJson.put("icon_url", embed.getFooter().getIconUrl());
                embedJson.put("footer", footerJson);
            }
            
            // Image
            if (embed.getImage() != null) {
                JSONObject imageJson = new JSONObject();
                imageJson.put("url", embed.getImage().getUrl());
                embedJson.put("image", imageJson);
            }
            
            // Thumbnail
            if (embed.getThumbnail() != null) {
                JSONObject thumbnailJson = new JSONObject();
                thumbnailJson.put("url", embed.getThumbnail().getUrl());
                embedJson.put("thumbnail", thumbnailJson);
            }
            
            // Author
            if (embed.getAuthor() != null) {
                JSONObject authorJson = new JSONObject();
                authorJson.put("name", embed.getAuthor().getName());
                if (embed.getAuthor().getUrl() != null)
                    authorJson.put("url", embed.getAuthor().getUrl());
                if (embed.getAuthor().getIconUrl() != null)
                    authorJson.put("icon_url", embed.getAuthor().getIconUrl());
                embedJson.put("author", authorJson);
            }
            
            // Fields
            if (!embed.getFields().isEmpty()) {
                JSONArray fieldsArray = new JSONArray();
                for (DiscordEmbedMessage.Field field : embed.getFields()) {
                    JSONObject fieldJson = new JSONObject();
                    fieldJson.put("name", field.getName());
                    fieldJson.put("value", field.getValue());
                    // Field order in the payload follows the embed's list order.
                    fieldJson.put("inline", field.isInline());
                    fieldsArray.put(fieldJson);
                }
                embedJson.put("fields", fieldsArray);
            }
            
            embedsArray.put(embedJson);
        }
        
        return embedsArray;
    }
    
    @Override
    public boolean isEnabled() {
        // True if at least one webhook has a non-empty URL.
        return !webhookUrls.isEmpty() && webhookUrls.values().stream()
                .anyMatch(url -> url != null && !url.isEmpty());
    }
    
    @Override
    public RateLimitStatus getRateLimitStatus(String destination) {
        // No local rate-limit tracking for this backend
        return null;
    }
}
