// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final FileConfiguration configuration;
    private boolean copyDefaults;
    private String header;

    protected YamlConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public FileConfiguration configuration() {
        return configuration;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
