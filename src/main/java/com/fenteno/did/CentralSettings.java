package com.fenteno.did;

import java.util.List;
import java.util.Map;

/** Validates a map of central settings values. */
public final class CentralSettings {
    /**
     * Throws on the first unknown key or invalid value. Absent keys are not checked, except that a
     * CUSTOM choice requires announcement_custom in the same map.
     */
    public static void validate(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            boolean valid = false;
            switch (key) {
                case "screen_template": valid = number(value, 1, DesignCatalog.DID_COUNT, true); break;
                case "popup_template": valid = number(value, 1, DesignCatalog.POPUP_COUNT, true); break;
                case "popup_seconds": valid = number(value, 3, 15, true); break;
                case "ad_image_seconds": valid = number(value, 3, 30, true); break;
                // voice_rate may be fractional. The other numeric ranges require whole numbers.
                case "voice_rate": valid = number(value, 0.8, 1.6, false); break;
                case "ad_sound": valid = value instanceof Boolean; break;
                case "background_color": valid = color(value); break;
                case  "call_voice_profile":
                    valid = "FEMALE".equals(value) || "MALE".equals(value);
                    break;
                case  "announcement_choice":
                    valid = "MENU_READY".equals(value) || "FOOD_READY".equals(value)
                        || "PICKUP".equals(value) || "CUSTOM".equals(value);
                    break;
                case  "announcement_custom":
                    valid = value instanceof String
                        && AnnouncementSettings.validTemplate((String) value);
                    break;
                case  "announcement_chime":
                    valid = boolString(value);
                    break;
                case "guide_11_label": valid = singleLine(value, 20); break;
                case "guide_11_english": valid = singleLine(value, 120); break;
                case "logo_asset":
                    // Null is accepted here. Asset ids are exactly 36 characters drawn from
                    // lowercase hex digits and hyphens.
                    valid = value == null || asset(value);
                    break;
                case "ad_assets":
                    valid = value instanceof List && ((List<?>) value).size() <= 100;
                    if (valid) {
                        for (Object id : (List<?>) value) {
                            if (!asset(id)) {
                                valid = false;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    // Per-design keys are matched for ids 1 to 11. ad_mode applies to every
                    // design, background_color only to 6 and up, and guide keys skip design 2.
                    for (int didId = 1; didId <= DesignCatalog.DID_COUNT; didId++) {
                        if (key.equals("ad_mode_" + didId)) {
                            valid = "FIT".equals(value) || "CROP".equals(value)
                                || "STRETCH".equals(value);
                        }
                        if (didId >= 6 && key.equals("background_color_" + didId)) {
                            valid = color(value);
                        }
                        if (didId == 2) {
                            continue;
                        }
                        if (key.equals("guide_" + didId)) {
                            // Guide text is limited to 90 characters and to guideInputLines lines.
                            // The -1 limit makes trailing empty lines count.
                            valid = value instanceof String && ((String) value).length() <= 90
                                && ((String) value).split("\n", -1).length
                                <= DesignCatalog.guideInputLines(didId);
                        }
                        String prefix = "guide_style_" + didId + "_";
                        if (key.equals(prefix + "family")) {
                            valid = "DEFAULT".equals(value) || "SANS".equals(value)
                                || "SERIF".equals(value) || "MONO".equals(value);
                        }
                        if (key.equals(prefix + "weight")) {
                            valid = "400".equals(value) || "700".equals(value)
                                || "900".equals(value);
                        }
                        if (key.equals(prefix + "italic")) {
                            valid = boolString(value);
                        }
                        // Size keys exist only for the line indices of the design's default style.
                        // The value must be a numeric string from 8 to 160, and any other type
                        // stays invalid.
                        for (int line = 0;
                             line < GuideStyle.defaults(didId).lineCount(); line++) {
                            if (key.equals(prefix + "size_" + line)
                                && value instanceof String) {
                                valid = false;
                                // An unparsable string leaves valid false.
                                try {
                                    valid = number(Double.valueOf((String) value),
                                        GuideStyle.MIN_SIZE, GuideStyle.MAX_SIZE, false);
                                } catch (NumberFormatException ignored) { }
                            }
                        }
                    }
                    break;
            }
            if (!valid) {
                throw new IllegalArgumentException("지원하지 않거나 잘못된 중앙 설정: " + key);
            }
        }
        if ("CUSTOM".equals(values.get("announcement_choice"))
            && !values.containsKey("announcement_custom")) {
            throw new IllegalArgumentException("직접 입력 호출문구가 없습니다.");
        }
    }

    /**
     * whole requires an integral value, so 5.0 passes and 5.5 fails. NaN and infinities are always
     * rejected.
     */
    private static boolean number(Object value, double minimum, double maximum, boolean whole) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= minimum && number <= maximum
            && (!whole || number == Math.rint(number));
    }

    private static boolean color(Object value) {
        return value instanceof String && ((String) value).matches("#[a-fA-F0-9]{6}");
    }

    /**
     * Rejects control characters, DEL and the Unicode line and paragraph separators anywhere in
     * the value. (?s) lets the dots span newlines so none is missed.
     */
    private static boolean singleLine(Object value, int max) {
        return value instanceof String && ((String) value).length() <= max
            && !((String) value).matches("(?s).*[\\x00-\\x1f\\x7f\\u2028\\u2029].*");
    }

    private static boolean boolString(Object value) {
        return "true".equals(value) || "false".equals(value);
    }

    private static boolean asset(Object value) {
        return value instanceof String
            && ((String) value).matches("[a-f0-9-]{36}");
    }

    private CentralSettings() { }
}
