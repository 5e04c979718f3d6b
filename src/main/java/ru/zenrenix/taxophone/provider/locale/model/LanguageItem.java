package ru.zenrenix.taxophone.provider.locale.model;

/**
 * An app language. SYSTEM follows the device language, DEFAULT is the app's own default
 * language, USER is a language the user picked.
 */
public class LanguageItem {

    public enum LanguageMode {
        SYSTEM,
        DEFAULT,
        USER
    }

    private final String code;
    private final LanguageMode mode;

    public LanguageItem(String code, LanguageMode mode) {
        this.code = code;
        this.mode = mode;
    }

    public String getCode() {
        return code;
    }

    public LanguageMode getMode() {
        return mode;
    }
}
