package com.fenteno.did;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable call-announcement formats.
 */
public final class AnnouncementSettings {
    public static final String MENU_READY = "MENU_READY";
    public static final String FOOD_READY = "FOOD_READY";
    public static final String PICKUP = "PICKUP";
    public static final String CUSTOM = "CUSTOM";
    public static final int MAX_LENGTH = 200;
    public static final String DEFAULT_TEMPLATE =
        "\uc8fc\ubb38\ud558\uc2e0 ****\ubc88 \uba54\ub274\uac00 \uc900\ube44\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";

    public final String choice;
    public final String customTemplate;
    public final boolean chime;

    /**
     * Unknown or null choices fall back to MENU_READY, and a null custom template falls back to
     * DEFAULT_TEMPLATE. Every instance therefore has a non-null choice and template.
     */
    private AnnouncementSettings(String choice, String customTemplate, boolean chime) {
        this.choice = known(choice) ? choice : MENU_READY;
        this.customTemplate = customTemplate == null ? DEFAULT_TEMPLATE : customTemplate;
        this.chime = chime;
    }

    public static AnnouncementSettings defaults() {
        return new AnnouncementSettings(MENU_READY, DEFAULT_TEMPLATE, true);
    }

    private static boolean known(String id) {
        return MENU_READY.equals(id) || FOOD_READY.equals(id)
            || PICKUP.equals(id) || CUSTOM.equals(id);
    }

    public static String label(String id) {
        if (FOOD_READY.equals(id)) {
            return "\uc74c\uc2dd \ub098\uc634 \uc548\ub0b4";
        }
        if (PICKUP.equals(id)) {
            return "\ud53d\uc5c5 \uc548\ub0b4";
        }
        if (CUSTOM.equals(id)) {
            return "\uc9c1\uc811 \uc785\ub825";
        }
        return "\uba54\ub274 \uc900\ube44 \uc548\ub0b4";
    }

    public String template() {
        if (FOOD_READY.equals(choice)) {
            return "\uace0\uac1d\ub2d8, ****\ubc88 \uc74c\uc2dd\uc774 \ub098\uc654\uc2b5\ub2c8\ub2e4.";
        }
        if (PICKUP.equals(choice)) {
            return "\uace0\uac1d\ub2d8, ****\ubc88 \uc8fc\ubb38\ud558\uc2e0 \uba54\ub274\ub97c "
                + "\ud53d\uc5c5\ud574 \uc8fc\uc138\uc694.";
        }
        if (CUSTOM.equals(choice)) {
            return customTemplate;
        }
        return DEFAULT_TEMPLATE;
    }

    /**
     * A template must be non-blank, at most MAX_LENGTH characters, and contain one of the two
     * number placeholders. spoken() substitutes both forms.
     */
    public static boolean validTemplate(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= MAX_LENGTH
            && (value.contains("****") || value.contains("{\ubc88\ud638}"));
    }

    public boolean isValid() {
        return validTemplate(template());
    }

    public AnnouncementSettings withChoice(String id) {
        return new AnnouncementSettings(id, customTemplate, chime);
    }

    public AnnouncementSettings withCustom(String template) {
        return new AnnouncementSettings(choice, template, chime);
    }

    public AnnouncementSettings withChime(boolean value) {
        return new AnnouncementSettings(choice, customTemplate, value);
    }

    /**
     * Returns empty when the number has no digits. An invalid template falls back to
     * DEFAULT_TEMPLATE, so speech always includes the number.
     */
    public String spoken(String number) {
        String normalized = CallSpeech.number(number);
        if (normalized.isEmpty()) {
            return "";
        }
        String template = isValid() ? template() : DEFAULT_TEMPLATE;
        return template.replace("****", normalized).replace("{\ubc88\ud638}", normalized).trim();
    }

    /**
     * Writes only values that fromSettings accepts. An invalid custom template is replaced, and a
     * CUSTOM choice that depends on it is stored as MENU_READY.
     */
    public Map<String, String> toSettings() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("announcement_choice", isValid() ? choice : MENU_READY);
        values.put("announcement_custom",
            validTemplate(customTemplate) ? customTemplate : DEFAULT_TEMPLATE);
        values.put("announcement_chime", Boolean.toString(chime));
        return values;
    }

    public static AnnouncementSettings fromSettings(Map<String, ?> values) {
        // A map without announcement_choice is read from voice_message instead. Any value other
        // than the fallback becomes a CUSTOM template that starts with the number placeholder.
        boolean empty = !values.containsKey("announcement_choice");
        if (empty) {
            String state = string(values.get("voice_message"),
                "\uc74c\uc2dd\uc774 \ub098\uc654\uc2b5\ub2c8\ub2e4.").trim();
            // The fallback text, with or without its trailing period, counts as unset and yields
            // defaults().
            boolean meaningful = !state.equals("\uc74c\uc2dd\uc774 \ub098\uc654\uc2b5\ub2c8\ub2e4.")
                && !state.equals("\uc74c\uc2dd\uc774 \ub098\uc654\uc2b5\ub2c8\ub2e4");
            if (meaningful) {
                String converted = "\uace0\uac1d\ub2d8, ****\ubc88"
                    + (state.isEmpty() ? "." : " " + state);
                if (validTemplate(converted)) {
                    return new AnnouncementSettings(CUSTOM, converted, true);
                }
            }
            return defaults();
        }
        String id = string(values.get("announcement_choice"), MENU_READY);
        String custom = string(values.get("announcement_custom"), DEFAULT_TEMPLATE);
        // An invalid stored custom template is dropped, and a CUSTOM choice cannot remain without
        // it.
        if (!validTemplate(custom)) {
            custom = DEFAULT_TEMPLATE;
            if (CUSTOM.equals(id)) {
                id = MENU_READY;
            }
        }
        // Any value other than a case-insensitive "false", including a missing or non-String
        // value, keeps the chime on.
        boolean chime = !"false".equalsIgnoreCase(string(values.get("announcement_chime"), "true"));
        return new AnnouncementSettings(id, custom, chime);
    }

    /**
     * Null and non-String values use the fallback.
     */
    private static String string(Object value, String fallback) {
        return value instanceof String ? (String) value : fallback;
    }
}
