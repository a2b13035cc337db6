/*
 * Tracks the selected voice gender profile and, for each speech engine, the voice name bound to
 * each profile, stored under flat settings keys. Changes return new instances, and toSettings and
 * fromSettings round-trip the state. genderHint derives a profile from a voice name.
 */
package com.fenteno.did;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Gender labels and engine-specific voice bindings; immutable. */
public final class VoiceProfiles {
    public static final String FEMALE = "FEMALE", MALE = "MALE";
    private static final String PREFIX = "call_voice_binding_", SELECTED = "call_voice_profile";
    private static final Pattern FEMALE_NAME = Pattern.compile("(^|[^a-z])(female|woman|여성|여자)($|[^a-z])");
    /**
     * A match needs a non a-z character or a string edge on both sides, so "female" does not also
     * match MALE_NAME and "woman" does not match "man".
     */
    private static final Pattern MALE_NAME = Pattern.compile("(^|[^a-z])(male|man|남성|남자)($|[^a-z])");
    public final String selected;
    private final Map<String, String> bindings;

    private VoiceProfiles(String selected, Map<String, String> bindings) {
        this.selected = MALE.equals(selected) ? MALE : FEMALE;
        this.bindings = Collections.unmodifiableMap(new LinkedHashMap<>(bindings));
    }

    public static VoiceProfiles defaults() { return new VoiceProfiles(FEMALE, Collections.emptyMap()); }
    private static String key(String engine, String profile) {
        // Any profile other than MALE, including null, is filed under FEMALE, as in
        // call_voice_binding_FEMALE_ followed by the engine name.
        return PREFIX + (MALE.equals(profile) ? MALE : FEMALE) + "_" + engine;
    }
    public String voice(String engine, String profile) { return bindings.getOrDefault(key(engine, profile), ""); }
    public VoiceProfiles withSelected(String profile) { return new VoiceProfiles(profile, bindings); }
    public VoiceProfiles withVoice(String engine, String profile, String voice) {
        // A blank engine leaves the profiles unchanged. A null or empty voice removes the binding
        // instead of storing an empty one.
        if (engine == null || engine.trim().isEmpty()) return this;
        Map<String, String> changed = new LinkedHashMap<>(bindings);
        if (voice == null || voice.isEmpty()) changed.remove(key(engine, profile));
        else changed.put(key(engine, profile), voice);
        return new VoiceProfiles(selected, changed);
    }
    public Map<String, String> toSettings() {
        Map<String, String> saved = new LinkedHashMap<>(bindings);
        saved.put(SELECTED, selected);
        return saved;
    }
    public static VoiceProfiles fromSettings(Map<String, ?> settings) {
        Map<String, String> voices = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : settings.entrySet()) {
            // Only String values under the binding prefix are kept. A missing or non-String
            // selection falls back to FEMALE.
            if (entry.getKey().startsWith(PREFIX) && entry.getValue() instanceof String) voices.put(entry.getKey(), (String) entry.getValue());
        }
        Object selected = settings.get(SELECTED);
        return new VoiceProfiles(selected instanceof String ? (String) selected : FEMALE, voices);
    }
    /** Returns FEMALE or MALE when the name matches exactly one of them; otherwise blank. */
    public static String genderHint(String name) {
        if (name == null) return "";
        String normalized = name.toLowerCase(Locale.ROOT);
        boolean female = FEMALE_NAME.matcher(normalized).find(), male = MALE_NAME.matcher(normalized).find();
        // A name that matches both patterns or neither, such as "man and woman", gets a blank
        // hint.
        return female == male ? "" : female ? FEMALE : MALE;
    }
    public static String label(String profile) { return MALE.equals(profile) ? "남성" : "여성"; }
}
