package com.fenteno.did;

/** Korean number expansion of a call number. */
public final class CallSpeech {
    private static final String[] DIGITS = {"", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구"};
    private static final String[] UNITS = {"천", "백", "십", ""};

    /**
     * Reads the four normalized digits as thousands, hundreds, tens and ones. Zero places are
     * skipped, and the digit one is dropped except in the ones place, so "0105" gives "백오".
     */
    public static String number(String value) {
        String digits = CallNumbers.normalize(value);
        if (digits.isEmpty()) return "";
        // An all-zero number would otherwise expand to empty, which callers treat as no number.
        if (digits.equals("0000")) return "영";

        StringBuilder output = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            if (digit == 0) continue;
            if (digit != 1 || i == 3) output.append(DIGITS[digit]);
            output.append(UNITS[i]);
        }
        return output.toString();
    }

    public static String announcement(String number, String template) {
        String expanded = number(number);
        if (expanded.isEmpty()) {
            return "";
        }
        String suffix = template == null ? "" : template.trim();
        return "고객님, " + expanded + "번" + (suffix.isEmpty() ? "." : " " + suffix);
    }

    private CallSpeech() {
    }
}
