package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A Discord webhook message: optional plain text plus rich embeds. Metadata may carry
 * "username" and "avatar_url", which the webhook backend copies into the payload.
 */
public class DiscordEmbedMessage implements Message {

    private final String textContent;
    private final List<Embed> embeds;
    private final Map<String, Object> metadata;

    /**
     * @param textContent plain text sent beside the embeds, or null for none
     * @param embeds      the embeds (null for none)
     * @param metadata    metadata (null for none)
     */
    public DiscordEmbedMessage(String textContent, List<Embed> embeds, Map<String, Object> metadata) {
        this.textContent = textContent;
        this.embeds = embeds != null ? List.copyOf(embeds) : Collections.emptyList();
        this.metadata = metadata != null ? Map.copyOf(metadata) : Collections.emptyMap();
    }

    public String getTextContent() {
        return textContent;
    }

    public List<Embed> getEmbeds() {
        return embeds;
    }

    /**
     * The plain text content, null when there is none.
     */
    @Override
    public Object getContent() {
        return textContent;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public String getType() {
        return "embed";
    }

    /**
     * One embed. Its URL, image, thumbnail and author are read by the webhook backend but nothing
     * sets them, so they stay null.
     */
    public static class Embed {

        private final String title;
        private final String description;
        private final String timestamp;
        private final Integer color;
        private final Footer footer;
        private final List<Field> fields;

        private Embed(Builder builder) {
            this.title = builder.title;
            this.description = builder.description;
            this.timestamp = builder.timestamp;
            this.color = builder.color;
            this.footer = builder.footer;
            this.fields = List.copyOf(builder.fields);
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return null;
        }

        /**
         * ISO-8601 timestamp text, or null.
         */
        public String getTimestamp() {
            return timestamp;
        }

        /**
         * RGB colour, or null when none was set.
         */
        public Integer getColor() {
            return color;
        }

        public Footer getFooter() {
            return footer;
        }

        public Image getImage() {
            return null;
        }

        public Image getThumbnail() {
            return null;
        }

        public Author getAuthor() {
            return null;
        }

        public List<Field> getFields() {
            return fields;
        }

        public static class Builder {
            private String title;
            private String description;
            private String timestamp;
            private Integer color;
            private Footer footer;
            private final List<Field> fields = new ArrayList<>();

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public Builder color(int color) {
                this.color = color;
                return this;
            }

            /**
             * Fields keep the order in which they are added.
             */
            public Builder addField(String name, String value, boolean inline) {
                fields.add(new Field(name, value, inline));
                return this;
            }

            public Builder timestamp(String timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            /**
             * @param iconUrl the footer icon, or null for none
             */
            public Builder footer(String text, String iconUrl) {
                this.footer = new Footer(text, iconUrl);
                return this;
            }

            public Embed build() {
                return new Embed(this);
            }
        }
    }

    public static class Footer {
        private final String text;
        private final String iconUrl;

        Footer(String text, String iconUrl) {
            this.text = text;
            this.iconUrl = iconUrl;
        }

        public String getText() {
            return text;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    /**
     * An embed image or thumbnail.
     */
    public interface Image {
        String getUrl();
    }

    public interface Author {
        String getName();

        String getUrl();

        String getIconUrl();
    }

    public static class Field {
        private final String name;
        private final String value;
        private final boolean inline;

        Field(String name, String value, boolean inline) {
            this.name = name;
            this.value = value;
            this.inline = inline;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isInline() {
            return inline;
        }
    }
}
