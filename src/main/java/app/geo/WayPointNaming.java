package app.geo;

/**
 * Point names that end in a number: the number, and the name with it counted up ("P9" -> "P10",
 * "12" -> "13"), so a new point can follow the last one.
 */
public final class WayPointNaming {
    private WayPointNaming() {
    }

    // Start of the trailing digits, or the length when there are none
    private static int digitsStart(String name) {
        int i = name.length();
        while (i > 0 && Character.isDigit(name.charAt(i - 1))) i--;
        return i;
    }

    // The trailing number of the name, or -1 when it has none (or it is too long for an int)
    public static int trailingNumber(String name) {
        if (name == null) return -1;
        int start = digitsStart(name);
        if (start == name.length()) return -1;
        try {
            return Integer.parseInt(name.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // The name with its trailing number increased by one, keeping leading zeros' width ("P09" -> "P10")
    public static String bump(String name) {
        int number = trailingNumber(name);
        if (number < 0) return name;
        int start = digitsStart(name);
        String digits = Integer.toString(number + 1);
        while (digits.length() < name.length() - start) digits = "0" + digits;
        return name.substring(0, start) + digits;
    }
}
