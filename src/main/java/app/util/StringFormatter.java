/*
 * Static helpers that join two or three strings into a new String or StringBuilder, or onto the
 * caller's builder, plus a null check and one term of a power series. Several methods do the same
 * thing under different names, so any of them gives the same result.
 */
package app.util;

/**
 * String building helpers shared by the settings summaries, the receiver drivers and the
 * coordinate series.
 */
public final class StringFormatter {
    private StringFormatter() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String join(String first, String second) {
        return first + second;
    }

    /**
     * Appends to the caller's builder, which keeps the added text, and returns all the builder now
     * holds, not just first and second: with "a" already in it, join(builder, "b", "c") gives
     * "abc".
     */
    public static String join(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static StringBuilder joinBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilderWith(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder startWith(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static String appendPair(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String appendTriple(StringBuilder builder, String first, String second, String third) {
        return builder.append(first).append(second).append(third).toString();
    }

    public static String appendAll(StringBuilder builder, String first, String second, String third) {
        return appendTriple(builder, first, second, third);
    }

    public static void requireValue(Object value) {
        // A null value throws a NullPointerException with no message; any other value passes.
        if (value == null) throw new NullPointerException();
    }

    // One series term taken off an accumulated sum: acc - coefficient * base^exponent
    public static double subtractPowTerm(double base, double exponent, double coefficient, double acc) {
        // With base 2, exponent 3, coefficient 0.5 and acc 10 this gives 10 - 0.5 * 8 = 6.
        return acc - coefficient * Math.pow(base, exponent);
    }
}
