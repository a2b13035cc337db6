package com.fenteno.did;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CallNumbers {
    public static String normalize(String value) {
        return normalize(value, 4);
    }

    /**
     * Keeps the last width digits and left-pads them with zeros. For example, "A-12345" at width 4
     * gives "2345", and "7" gives "0007". Returns empty when there are no digits.
     */
    public static String normalize(String value, int width) {
        if (width != 3 && width != 4) throw new IllegalArgumentException("Unsupported number width");
        if (value == null) return "";
        StringBuilder digits = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c >= '0' && c <= '9') digits.append(c);
        }
        if (digits.length() == 0) return "";
        String lowOrder = digits.substring(Math.max(0, digits.length() - width));
        return String.format(Locale.ROOT, "%" + width + "s", lowOrder).replace(' ', '0');
    }

    /**
     * Four-digit values are shown as stored. Shorter ones drop leading zeros, so "007" shows as
     * "7".
     */
    public static String display(String stored) {
        if (stored == null || !stored.matches("[0-9]{1,4}")) return "";
        return stored.length() == 4 ? stored : Integer.toString(Integer.parseInt(stored));
    }

    /**
     * Builds a most-recent-first history: current comes first, then earlier values without blanks
     * or duplicates, capped at maximum. A blank current is not recorded.
     */
    public static List<String> record(List<String> previous, String current, int maximum) {
        List<String> next = new ArrayList<>();
        if (maximum <= 0) return next;
        if (!current.isEmpty()) next.add(current);
        for (String value : previous) {
            if (next.size() >= maximum) break;
            if (!value.isEmpty() && !next.contains(value)) next.add(value);
        }
        return next;
    }

    private CallNumbers() {}
}
