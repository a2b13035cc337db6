package com.fenteno.did;

/**
 * The shipped DID designs and popup themes.
 */
public final class DesignCatalog {
    public static final int DID_COUNT = 11;
    public static final int LEGACY_POPUP_COUNT = 10;
    public static final int POPUP_COUNT = 16;

    public static final String CHUKHA_LABEL = "PICK UP";
    public static final String CHUKHA_ENGLISH =
        "Pick up your hand cream when your number is displayed";

    private static final String[] DID_NAMES = {
        "01 \u00b7 \uae30\ubcf8\ud615",
        "02 \u00b7 \uc0c1\ub2e8 \ub85c\uace0\ud615",
        "03 \u00b7 \uc548\ub0b4 \uac15\uc870\ud615",
        "04 \u00b7 \uc88c\uce21 \uad11\uace0\ud615",
        "05 \u00b7 \ud558\ub2e8 \uad11\uace0\ud615",
        "06 \u00b7 \uc88c\uce21 \ud638\ucd9c \uc9d1\uc911\ud615",
        "07 \u00b7 \uc0c1\ub2e8 \ud638\ucd9c \ubc14\ud615",
        "08 \u00b7 \uc911\uc559 \uad11\uace0 \uade0\ud615\ud615",
        "09 \u00b7 \ud558\ub2e8 \ud638\ucd9c \ub760\ud615",
        "10 \u00b7 \uc6b0\uce21 \ub300\ud615 \ud638\ucd9c\ud615",
        "11 \u00b7 \uce04\uce74"
    };

    private static final String[] POPUP_NAMES = {
        "01 · 기본형", "02 · 로드락 옐로", "03 · 레드 라인",
        "04 · 다크 프리미엄", "05 · 화이트 모던", "06 · 레트로 버거",
        "07 · 네온 콜", "08 · 블루 클래식", "09 · 크림 라운드",
        "10 · 블랙 레드", "P01 · 로드락 옐로", "P02 · 화이트 레드",
        "P03 · 가로 와이드", "P04 · 전체화면 집중", "P05 · 크림 티켓",
        "P06 · 츄카"
    };

    /**
     * Out-of-range ids fall back to design 1, so name lookups never index out of bounds.
     */
    public static int didId(int id) {
        return id < 1 || id > DID_COUNT ? 1 : id;
    }

    public static int popupId(int id) {
        return id < 1 || id > POPUP_COUNT ? 1 : id;
    }

    public static String didName(int id) {
        return DID_NAMES[didId(id) - 1];
    }

    public static String popupName(int id) {
        return POPUP_NAMES[popupId(id) - 1];
    }

    /**
     * Only ids 11 to 15 have bundled popup assets. Id 16 is in the catalog but does not count as
     * an added popup.
     */
    public static boolean isAddedPopup(int id) {
        return id > LEGACY_POPUP_COUNT && id <= LEGACY_POPUP_COUNT + 5;
    }

    /** Bundled JSON asset path of an added DID design (6 to 10). */
    public static String didAsset(int id) {
        if (id < 6 || id > 10) {
            throw new IllegalArgumentException("Not an added DID: " + id);
        }
        return "designs/did_" + id + ".json";
    }

    public static String popupAsset(int id) {
        if (!isAddedPopup(id)) {
            throw new IllegalArgumentException("Not an added popup: " + id);
        }
        // Asset files are numbered from 1, so popup id 11 maps to popup_1.json.
        return "designs/popup_" + (id - LEGACY_POPUP_COUNT) + ".json";
    }

    public static String defaultAdMode(int id) {
        return id == 2 || id == 3 ? "CROP" : "FIT";
    }

    /**
     * Designs 1 to 5 share one background. CentralSettings accepts per-design background overrides
     * only for 6 to 11.
     */
    public static String defaultBackground(int id) {
        switch (id) {
            case 6: return "#10100F";
            case 7: return "#F0EEE9";
            case 8: return "#0D1828";
            case 9: return "#EFE4D2";
            case 10: return "#111A15";
            case 11: return "#F1C9CF";
            default: return "#0B0B0B";
        }
    }

    /**
     * Design 2 has no guide text, and CentralSettings skips guide keys for it.
     */
    public static String defaultGuide(int id) {
        switch (id) {
            case 1: return "\uc8fc\ubb38\ubc88\ud638\uac00 \ud45c\uc2dc\ub418\uba74 \uba54\ub274\ub97c \ucc3e\uc544\uac00\uc138\uc694";
            case 2: return "";
            case 3: return "\ubc88\ud638\uac00\n\ud45c\uc2dc\ub418\uba74\n\uc74c\uc2dd\uc744 \ud53d\uc5c5\ud558\uc138\uc694";
            case 4: return "\ubc88\ud638\uac00 \ud45c\uc2dc\ub418\uba74 \uc74c\uc2dd\ub97c \ud53d\uc5c5\ud558\uc138\uc694";
            case 7: return "\ubc88\ud638\ub97c \ud655\uc778\ud558\uace0 \ud53d\uc5c5\ud574 \uc8fc\uc138\uc694";
            case 9: return "\uc544\ub798 \ubc88\ud638\ub97c \ud655\uc778\ud558\uace0\n\uc74c\uc2dd\uc744 \ud53d\uc5c5\ud574 \uc8fc\uc138\uc694";
            case 11: return "\ubc88\ud638\uac00 \ud45c\uc2dc\ub418\uba74 \ud578\ub4dc\ud06c\ub9bc\uc744 \ud53d\uc5c5\ud558\uc138\uc694.";
            default: return "\ubc88\ud638\uac00 \ud45c\uc2dc\ub418\uba74 \uc74c\uc2dd\uc744 \ud53d\uc5c5\ud558\uc138\uc694";
        }
    }

    /**
     * Line limit for a design's guide text, which CentralSettings enforces. It matches the line
     * breaks in defaultGuide: design 3 has three lines and design 9 has two.
     */
    public static int guideInputLines(int id) {
        return id == 3 ? 3 : id == 9 ? 2 : 1;
    }

    private DesignCatalog() {
    }
}
