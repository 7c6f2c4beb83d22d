package net.dalrador.craft.enchantbooks.common.util;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for working with Bukkit PersistentDataContainer.
 * Provides simplified methods for common data operations with type safety.
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
 * PersistentDataUtils.setByte(data, key, (byte) 1);
 * byte value = PersistentDataUtils.getByte(data, key, (byte) 0);
 * }</pre>
 */
public final class PersistentDataUtils {

    private PersistentDataUtils() {
        // Private constructor to prevent instantiation
    }

    // ==================== BYTE Operations ====================

    /**
     * Checks if the container has a BYTE value for the given key.
     *
     * @param container the data container
     * @param key the key to check
     * @return true if the key exists with a BYTE value
     */
    public static boolean hasByte(PersistentDataContainer container, NamespacedKey key) {
        // has() with a type only matches a value stored with that same type. A key holding a
        // STRING reports false here.
        return container.has(key, PersistentDataType.BYTE);
    }

    /**
     * Sets a BYTE value in the container.
     *
     * @param container the data container
     * @param key the key to set
     * @param value the byte value to store
     */
    public static void setByte(PersistentDataContainer container, NamespacedKey key, byte value) {
        // Overwrites whatever is already stored under the key, even a value of another type.
        container.set(key, PersistentDataType.BYTE, value);
    }

    /**
     * Gets a BYTE value from the container, or returns the default if not found.
     *
     * @param container the data container
     * @param key the key to retrieve
     * @param defaultValue the value to return if key doesn't exist
     * @return the stored value or defaultValue
     */
    public static byte getByte(PersistentDataContainer container, NamespacedKey key, byte defaultValue) {
        // The typed check comes first, so a missing key or a key holding another type yields the
        // default. Otherwise get() would be called with a mismatched type.
        if (!hasByte(container, key)) {
            return defaultValue;
        }
        // Unboxing to byte relies on the has() check just above. A missing value would unbox null.
        return container.get(key, PersistentDataType.BYTE);
    }

    // ==================== STRING Operations ====================

    /**
     * Checks if the container has a STRING value for the given key.
     *
     * @param container the data container
     * @param key the key to check
     * @return true if the key exists with a STRING value
     */
    public static boolean hasString(PersistentDataContainer container, NamespacedKey key) {
        return container.has(key, PersistentDataType.STRING);
    }

    /**
     * Sets a STRING value in the container.
     *
     * @param container the data container
     * @param key the key to set
     * @param value the string value to store
     */
    public static void setString(PersistentDataContainer container, NamespacedKey key, String value) {
        container.set(key, PersistentDataType.STRING, value);
    }

    /**
     * Gets a STRING value from the container, or returns null if not found.
     *
     * @param container the data container
     * @param key the key to retrieve
     * @return the stored string or null
     */
    @Nullable
    public static String getString(PersistentDataContainer container, NamespacedKey key) {
        // Uses the same typed check as getByte, so a value of another type reads as absent and
        // returns null.
        if (!hasString(container, key)) {
            return null;
        }
        return container.get(key, PersistentDataType.STRING);
    }

    /**
     * Gets a STRING value from the container, or returns the default if not found.
     *
     * @param container the data container
     * @param key the key to retrieve
     * @param defaultValue the value to return if key doesn't exist
     * @return the stored string or defaultValue
     */
    public static String getString(PersistentDataContainer container, NamespacedKey key, String defaultValue) {
        // Delegates to the nullable getter, so a value of another type also falls back to
        // defaultValue. defaultValue itself may be null.
        String value = getString(container, key);
        return value != null ? value : defaultValue;
    }

    // ==================== INTEGER Operations ====================

    /**
     * Checks if the container has an INTEGER value for the given key.
     *
     * @param container the data container
     * @param key the key to check
     * @return true if the key exists with an INTEGER value
     */
    public static boolean hasInt(PersistentDataContainer container, NamespacedKey key) {
        return container.has(key, PersistentDataType.INTEGER);
    }

    /**
     * Sets an INTEGER value in the container.
     *
     * @param container the data container
     * @param key the key to set
     * @param value the integer value to store
     */
    public static void setInt(PersistentDataContainer container, NamespacedKey key, int value) {
        container.set(key, PersistentDataType.INTEGER, value);
    }

    /**
     * Gets an INTEGER value from the container, or returns the default if not found.
     *
     * @param container the data container
     * @param key the key to retrieve
     * @param defaultValue the value to return if key doesn't exist
     * @return the stored integer or defaultValue
     */
    public static int getInt(PersistentDataContainer container, NamespacedKey key, int defaultValue) {
        // Same rule as getByte: a missing key or a non-INTEGER value returns the default instead
        // of failing on unboxing.
        if (!hasInt(container, key)) {
            return defaultValue;
        }
        return container.get(key, PersistentDataType.INTEGER);
    }

    // ==================== Generic Operations ====================

    /**
     * Removes a key from the container.
     *
     * @param container the data container
     * @param key the key to remove
     */
    public static void remove(PersistentDataContainer container, NamespacedKey key) {
        // Removes the entry whatever its type, and does nothing if the key is absent.
        container.remove(key);
    }
}
