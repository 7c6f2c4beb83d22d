package net.dalrador.craft.enchantbooks.enchantments.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a value that can scale with enchantment level.
 * Used for numeric parameters in actions that should increase with level.
 *
 * Example XML:
 * <base>5.0</base>
 * <per-level>2.0</per-level>
 * <max>15.0</max>
 *
 * Formula: min(max, base + (per-level * (level - 1)))
 */
public class ScaledValue {

    private final double base;
    private final double perLevel;
    private final Double max;

    public ScaledValue(double base, double perLevel, Double max) {
        this.base = base;
        this.perLevel = perLevel;
        this.max = max;
    }

    /**
     * Create a constant value (no scaling).
     */
    public static ScaledValue constant(double value) {
        return new ScaledValue(value, 0.0, null);
    }

    /**
     * Create a constant boolean value.
     */
    public static ScaledValue fromBoolean(boolean value) {
        return new ScaledValue(value ? 1.0 : 0.0, 0.0, null);
    }

    /**
     * Parse a ScaledValue from an XML element.
     * Supports both simple values (<amount>5.0</amount>) and scaled values
     * (<amount><base>5.0</base><per-level>2.0</per-level><max>15.0</max></amount>).
     *
     * @param element The XML element
     * @return The parsed ScaledValue
     */
    public static ScaledValue parse(Element element) {
        // A missing element counts as 0 instead of failing.
        if (element == null) {
            return constant(0.0);
        }

        // Check if it has a <base> child (scaled format)
        NodeList baseNodes = element.getElementsByTagName("base");
        if (baseNodes.getLength() > 0) {
            // Unparsable base text silently becomes 0.0.
            double base = parseDouble(baseNodes.item(0).getTextContent(), 0.0);
            double perLevel = parseChildDouble(element, "per-level", 0.0);
            // An absent, empty or unparsable max becomes null, meaning no cap.
            Double max = parseChildDoubleOrNull(element, "max");
            return new ScaledValue(base, perLevel, max);
        } else {
            // Simple constant value
            String text = element.getTextContent().trim();
            if (text.isEmpty()) {
                return constant(0.0);
            }
            return constant(parseDouble(text, 0.0));
        }
    }

    private static double parseDouble(String text, double defaultValue) {
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity", which pass through here
            // unchanged.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static double parseChildDouble(Element parent, String tagName, double defaultValue) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            return parseDouble(nodes.item(0).getTextContent(), defaultValue);
        }
        return defaultValue;
    }

    private static Double parseChildDoubleOrNull(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            String text = nodes.item(0).getTextContent().trim();
            if (!text.isEmpty()) {
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Calculate the value for a specific enchantment level.
     *
     * @param level The enchantment level (1-based)
     * @return The calculated value
     */
    public double calculate(int level) {
        // Same formula as ExecutionContext.calculateScaled; keep both in step. Example: base 5,
        // per-level 2, max 15 gives 5 at level 1, 11 at level 4 and 15 from level 6 on.
        double value = base + (perLevel * (level - 1));
        if (max != null) {
            // A NaN max makes every result NaN, because Math.min returns NaN.
            value = Math.min(value, max);
        }
        return value;
    }

    /**
     * Get the value as an integer (truncated).
     *
     * @param level The enchantment level
     * @return The calculated integer value
     */
    public int calculateInt(int level) {
        // Truncates toward zero, e.g. 3.7 becomes 3.
        return (int) calculate(level);
    }

    /**
     * Get the value as a boolean (a non-zero base is true).
     *
     * @return true if the base is non-zero, false otherwise
     */
    public boolean asBoolean() {
        // Only base is tested; perLevel and max are ignored, and a NaN base counts as true.
        return base != 0.0;
    }

    /**
     * Get the string representation of the base value.
     */
    public String asString() {
        // Whole numbers print with a decimal, e.g. "1.0" not "1".
        return String.valueOf(base);
    }

    public double getBase() {
        return base;
    }

    public double getPerLevel() {
        return perLevel;
    }

    public Double getMax() {
        return max;
    }

    @Override
    public String toString() {
        // A plain constant prints as just its base, matching asString.
        if (perLevel == 0.0 && max == null) {
            return String.valueOf(base);
        }
        return String.format("ScaledValue{base=%.2f, perLevel=%.2f, max=%s}",
            base, perLevel, max != null ? max.toString() : "none");
    }
}
