/*
 * Delivers messages to Discord channels through webhooks. It keeps an immutable name-to-URL map
 * and advertises each name both bare and with a "discord:" prefix. To send, it strips any prefix
 * from the destination, looks up the URL, builds a JSON payload and POSTs it on a background task.
 * Success means only an HTTP 204 response. Embed messages become an embeds array plus optional
 * content, and other messages send their content's string form. Both kinds copy the username and
 * avatar_url metadata entries when present. The backend counts as enabled when at least one
 * non-empty URL is configured, and it reports no rate-limit status.
 */
package net.dalrador.craft.lottery.common.messaging;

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
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discord webhook backend implementation.
 * Sends messages to Discord channels via webhooks using java.net.http.
 */
class DiscordWebhookBackend implements Backend {
    
    /**
     * A single client, with a 10-second connect timeout, is shared by every send.
     */
    private final HttpClient httpClient;
    private final Map<String, String> webhookUrls;
    
    DiscordWebhookBackend(Map<String, String> webhookUrls) {
        if (webhookUrls == null) {
            throw new IllegalArgumentException("webhookUrls cannot be null");
        }
        
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map do not
        // affect routing. It throws NullPointerException if any key or value is null.
        this.webhookUrls = Map.copyOf(webhookUrls);
        
        // Configure HttpClient with a connect timeout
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
        // Each webhook name is offered in two forms. For example, keys {default, winners} yield
        // discord:default, default, discord:winners and winners.
        return webhookUrls.keySet().stream()
            .flatMap(name -> Stream.of("discord:" + name, name))
            .collect(Collectors.toSet());
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(String destination, Message message) {
        // Map destination to webhook URL
        String webhookName = "default";
        // A null destination falls back to the "default" webhook. "discord:winners" and "winners"
        // both resolve to the name "winners".
        if (destination != null) {
            if (destination.startsWith("discord:")) {
                webhookName = destination.substring("discord:".length());
            } else {
                webhookName = destination;
            }
        }
        
        // An unknown name returns null here and is reported as a failed send below.
        String webhookUrl = webhookUrls.get(webhookName);
        
        // Unresolvable or empty URLs and null messages complete as false at once, without any
        // network call or exception.
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }
        
        if (message == null) {
            return CompletableFuture.completedFuture(false);
        }
        
        // With no executor given, the task runs on the common ForkJoinPool. The blocking send
        // occupies one of that pool's threads until a response arrives.
        return CompletableFuture.supplyAsync(() -> {
            // Every exception is caught inside the task, so the returned future completes with a
            // boolean and never exceptionally.
            try {
                // Convert message to Discord webhook payload
                JSONObject payload = createDiscordPayload(message);
                
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(webhookUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                    .build();
                
                // The response body is read as a string but only the status code is used.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                
                // Discord returns 204 (No Content) on success for webhooks
                return response.statusCode() == 204;
                
            } catch (Exception e) {
                // Failures are written to standard error because this class holds no plugin
                // logger.
                System.err.println("Failed to send Discord webhook: " + e.getMessage());
                return false;
            }
        });
    }
    
    private JSONObject createDiscordPayload(Message message) {
        // The payload only gains keys for the parts that are present. A message with no content,
        // embeds or metadata produces "{}".
        JSONObject payload = new JSONObject();
        
        // Handle both regular Message and DiscordEmbedMessage
        if (message instanceof DiscordEmbedMessage embedMessage) {
            // Set text content
            if (embedMessage.getTextContent() != null && !embedMessage.getTextContent().isEmpty()) {
                // Content is added only when it is non-null and non-empty, so an empty string
                // sends embeds alone.
                payload.put("content", embedMessage.getTextContent());
            }
            
            // Add embeds
            if (!embedMessage.getEmbeds().isEmpty()) {
                // The embeds key is omitted entirely for an empty list.
                payload.put("embeds", createEmbedsArray(embedMessage.getEmbeds()));
            }
            
            // Add optional Discord-specific fields from metadata
            if (embedMessage.getMetadata().containsKey("username")) {
                // The metadata entries are copied under the same key names Discord reads for the
                // sender name and avatar.
                payload.put("username", embedMessage.getMetadata().get("username"));
            }
            if (embedMessage.getMetadata().containsKey("avatar_url")) {
                payload.put("avatar_url", embedMessage.getMetadata().get("avatar_url"));
            }
        } else {
            // Fallback for regular messages
            Object content = message.getContent();
            if (content != null) {
                // Non-embed content of any type is sent as its toString() form.
                payload.put("content", content.toString());
            }
            
            // Add optional Discord-specific fields from metadata
            if (message.getMetadata().containsKey("username")) {
                payload.put("username", message.getMetadata().get("username"));
            }
            if (message.getMetadata().containsKey("avatar_url")) {
                payload.put("avatar_url", message.getMetadata().get("avatar_url"));
            }
        }
        
        return payload;
    }
    
    /**
     * Create Discord embeds array from DiscordEmbedMessage embeds
     */
    private JSONArray createEmbedsArray(List<DiscordEmbedMessage.Embed> embeds) {
        
        // Embeds are emitted as one JSON object each, in list order.
        JSONArray embedsArray = new JSONArray();
        
        for (DiscordEmbedMessage.Embed embed : embeds) {
            JSONObject embedJson = new JSONObject();
            
            // Set basic properties
            if (embed.getTitle() != null) {
                // Each scalar property is written only when non-null, so unset properties never
                // appear in the JSON.
                embedJson.put("title", embed.getTitle());
            }
            if (embed.getDescription() != null) {
                embedJson.put("description", embed.getDescription());
            }
            if (embed.getUrl() != null) {
                embedJson.put("url", embed.getUrl());
            }
            if (embed.getTimestamp() != null) {
                embedJson.put("timestamp", embed.getTimestamp());
            }
            if (embed.getColor() != null) {
                // The color value is copied unchanged, with no conversion here.
                embedJson.put("color", embed.getColor());
            }
            
            // Set footer
            if (embed.getFooter() != null) {
                JSONObject footerJson = new JSONObject();
                // Footer text is put without a null check. With org.json, putting null leaves the
                // key absent.
                footerJson.put("text", embed.getFooter().getText());
                if (embed.getFooter().getIconUrl() != null) {
                    footerJson.put("icon_url", embed.getFooter().getIconUrl());
                }
                embedJson.put("footer", footerJson);
            }
            
            // Set image
            if (embed.getImage() != null) {
                JSONObject imageJson = new JSONObject();
                // The image object carries only a url, and the same shape is used for the
                // thumbnail below.
                imageJson.put("url", embed.getImage().getUrl());
                embedJson.put("image", imageJson);
            }
            
            // Set thumbnail
            if (embed.getThumbnail() != null) {
                JSONObject thumbnailJson = new JSONObject();
                thumbnailJson.put("url", embed.getThumbnail().getUrl());
                embedJson.put("thumbnail", thumbnailJson);
            }
            
            // Set author
            if (embed.getAuthor() != null) {
                JSONObject authorJson = new JSONObject();
                // The author name is always put, while url and icon_url are added only when
                // non-null.
                authorJson.put("name", embed.getAuthor().getName());
                if (embed.getAuthor().getUrl() != null) {
                    authorJson.put("url", embed.getAuthor().getUrl());
                }
                if (embed.getAuthor().getIconUrl() != null) {
                    authorJson.put("icon_url", embed.getAuthor().getIconUrl());
                }
                embedJson.put("author", authorJson);
            }
            
            // Set fields
            if (!embed.getFields().isEmpty()) {
                JSONArray fieldsArray = new JSONArray();
                for (DiscordEmbedMessage.Field field : embed.getFields()) {
                    JSONObject fieldJson = new JSONObject();
                    fieldJson.put("name", field.getName());
                    fieldJson.put("value", field.getValue());
                    // The inline flag is written for every field, including false values.
                    fieldJson.put("inline", field.isInline());
                    fieldsArray.put(fieldJson);
                }
                // The fields key is omitted when the embed has no fields.
                embedJson.put("fields", fieldsArray);
            }
            
            embedsArray.put(embedJson);
        }
        
        return embedsArray;
    }
    
    @Override
    public boolean isEnabled() {
        // The backend is enabled only when at least one configured URL is non-empty.
        return !webhookUrls.isEmpty() && 
               webhookUrls.values().stream().anyMatch(url -> url != null && !url.isEmpty());
    }
    
    /**
     * Returns null for every destination, so callers must check for null before using the result.
     */
    @Override
    public RateLimitStatus getRateLimitStatus(String destination) {
        // Backend doesn't track rate limits - that's handled by the queue
        return null;
    }
}
