package net.dalrador.craft.enchantbooks.common.util;

/**
 * Converts levels to Roman numerals (1 to 3999).
 */
public final class RomanNumeralUtils {

    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private RomanNumeralUtils() {
    }

    /**
     * @throws IllegalArgumentException when level is outside 1..3999
     */
    public static String levelToRoman(int level) {
        if (level < 1 || level > 3999) {
            throw new IllegalArgumentException("No Roman numeral for " + level);
        }
        StringBuilder roman = new StringBuilder();
        int rest = level;
        for (int i = 0; i < VALUES.length; i++) {
            while (rest >= VALUES[i]) {
                roman.append(NUMERALS[i]);
                rest -= VALUES[i];
            }
        }
        return roman.toString();
    }

    /**
     * Like levelToRoman, but returns fallback for a level that has no numeral.
     */
    public static String levelToRomanSafe(int level, String fallback) {
        if (level < 1 || level > 3999) {
            return fallback;
        }
        return levelToRoman(level);
    }
}
