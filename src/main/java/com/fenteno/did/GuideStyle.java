/*
 * Holds an immutable text style for a template's guide lines: font family, weight, italic flag and
 * one size per line, with the line count set by the template number. Every instance is built by
 * the private constructor, which normalizes its inputs, so the with* methods and fromSettings pass
 * raw values and rely on it. toSettings and fromSettings map styles to and from flat string keys
 * prefixed by the template number.
 */
package com.fenteno.did;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class GuideStyle {
    /**
     * These are inclusive clamp bounds for each line size, so a finite size of 4 becomes 8 and 200
     * becomes 160.
     */
    public static final float MIN_SIZE = 8f;
    public static final float MAX_SIZE = 160f;
    public final int template;
    public final String family;
    public final int weight;
    public final boolean italic;
    private final float[] sizes;

    private GuideStyle(int template, String family, int weight, boolean italic,
                       float[] sizes) {
        this.template = template;
        // Unknown families, including null, fall back to DEFAULT, and weights other than 700 or
        // 900 become 400.
        this.family = validFamily(family) ? family : "DEFAULT";
        this.weight = weight == 700 || weight == 900 ? weight : 400;
        this.italic = italic;
        // defaultSizes fixes the array length and rejects unknown templates with
        // IllegalArgumentException. Extra input sizes are ignored, missing ones take the default,
        // and NaN or infinite ones are replaced by the default rather than clamped. Each instance
        // therefore owns a freshly built array.
        float[] defaults = defaultSizes(template);
        this.sizes = defaults.clone();
        for (int index = 0; index < defaults.length; index++) {
            float candidate = index < sizes.length ? sizes[index] : defaults[index];
            this.sizes[index] = Float.isFinite(candidate)
                    ? Math.max(MIN_SIZE, Math.min(MAX_SIZE, candidate))
                    : defaults[index];
        }
    }

    public static GuideStyle defaults(int template) {
        return new GuideStyle(template, "DEFAULT", 400, false,
                defaultSizes(template));
    }

    /**
     * Template 2 has no guide lines, so its styles carry only family, weight and italic.
     */
    private static float[] defaultSizes(int template) {
        switch (template) {
            case 1: return new float[]{30f, 18f};
            case 2: return new float[0];
            case 3: return new float[]{TemplateThreeLayout.GUIDE_FONT_1,
                    TemplateThreeLayout.GUIDE_FONT_2, TemplateThreeLayout.GUIDE_FONT_3};
            case 4: return new float[]{TemplateFourLayout.GUIDE_FONT};
            case 5: return new float[]{TemplateFiveLayout.GUIDE_FONT};
            case 6: return new float[]{28f};
            case 7: return new float[]{25f};
            case 8: return new float[]{43f};
            case 9: return new float[]{29f, 29f};
            case 10: return new float[]{29f};
            case 11: return new float[]{43f};
            default:
                throw new IllegalArgumentException("Unknown template: " + template);
        }
    }

    private static boolean validFamily(String family) {
        return "DEFAULT".equals(family) || "SANS".equals(family)
                || "SERIF".equals(family) || "MONO".equals(family);
    }

    public int lineCount() { return sizes.length; }
    public float sizeAt(int line) { return sizes[line]; }
    public GuideStyle withFamily(String value) {
        return new GuideStyle(template, value, weight, italic, sizes);
    }
    public GuideStyle withWeight(int value) {
        return new GuideStyle(template, family, value, italic, sizes);
    }
    public GuideStyle withItalic(boolean value) {
        return new GuideStyle(template, family, weight, value, sizes);
    }
    /**
     * Cloning first leaves this instance unchanged. An out-of-range line throws
     * ArrayIndexOutOfBoundsException, and the new value is clamped by the constructor.
     */
    public GuideStyle withSize(int line, float value) {
        float[] changed = sizes.clone();
        changed[line] = value;
        return new GuideStyle(template, family, weight, italic, changed);
    }

    private String prefix() { return "guide_style_" + template + "_"; }

    /**
     * LinkedHashMap keeps insertion order, so template 9 yields guide_style_9_family, _weight,
     * _italic, _size_0 and _size_1 in that order.
     */
    public Map<String, String> toSettings() {
        String key = prefix();
        Map<String, String> result = new LinkedHashMap<>();
        result.put(key + "family", family);
        result.put(key + "weight", Integer.toString(weight));
        result.put(key + "italic", Boolean.toString(italic));
        for (int index = 0; index < sizes.length; index++) {
            result.put(key + "size_" + index, Float.toString(sizes[index]));
        }
        return result;
    }

    /**
     * Absent or unparsable size keys keep their defaults. Weight is parsed as a float and
     * truncated, so "700.0" gives 700. Italic is true only for the text true in any letter case.
     */
    public static GuideStyle fromSettings(int template, Map<String, ?> settings) {
        GuideStyle defaults = defaults(template);
        String key = defaults.prefix();
        float[] sizes = defaults.sizes.clone();
        for (int index = 0; index < sizes.length; index++) {
            sizes[index] = number(settings.get(key + "size_" + index), sizes[index]);
        }
        return new GuideStyle(template,
                text(settings.get(key + "family"), "DEFAULT"),
                (int) number(settings.get(key + "weight"), 400f),
                Boolean.parseBoolean(text(settings.get(key + "italic"), "false")),
                sizes);
    }

    private static String text(Object value, String fallback) {
        return value == null ? fallback : value.toString();
    }

    /**
     * A null value becomes the empty string, which Float.parseFloat rejects. Null, non-numeric,
     * NaN and infinite inputs therefore all yield the fallback.
     */
    private static float number(Object value, float fallback) {
        try {
            float parsed = Float.parseFloat(text(value, ""));
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) { return fallback; }
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof GuideStyle)) return false;
        GuideStyle style = (GuideStyle) other;
        return template == style.template && family.equals(style.family)
                && weight == style.weight && italic == style.italic
                && Arrays.equals(sizes, style.sizes);
    }

    @Override public int hashCode() {
        int result = Objects.hash(template, family, weight, italic);
        return 31 * result + Arrays.hashCode(sizes);
    }
}
