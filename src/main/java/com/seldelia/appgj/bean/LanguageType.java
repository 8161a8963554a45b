/*
 * Each constant carries a two-letter code, the same form as MyApplication.local and as the
 * language LanguageUtil.changeAppLanguage passes to Locale.
 */
package com.seldelia.appgj.bean;

/**
 * The languages the app offers, with the codes stored under "language".
 */
public enum LanguageType {
    CHINESE("zh"),
    ENGLISH("en"),
    JAPANESE("ja"),
    KOREAN("ko");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
