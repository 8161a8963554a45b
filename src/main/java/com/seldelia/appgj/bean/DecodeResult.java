/*
 * A plain mutable holder with a getter and a setter for each field. Until they are set, url and
 * lang are null and isTrue and isopen are 0.
 */
package com.seldelia.appgj.bean;

/**
 * The decode server's answer: the result url or text, whether the code is genuine, the languages
 * of the result page and how it may be opened.
 */
public class DecodeResult {
    private String url;
    private int isTrue;
    private String lang;
    private int isopen;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIsTrue() {
        return isTrue;
    }

    public void setIsTrue(int isTrue) {
        this.isTrue = isTrue;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getIsopen() {
        return isopen;
    }

    public void setIsopen(int isopen) {
        this.isopen = isopen;
    }
}
