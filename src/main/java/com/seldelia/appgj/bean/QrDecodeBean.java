/*
 * A mutable holder of four strings, each null until its setter runs. ret is text as well, so a
 * numeric result has to be parsed from it.
 */
package com.seldelia.appgj.bean;

/**
 * The QR query answer: ret is the result number, url the page, rand the query's random number.
 */
public class QrDecodeBean {
    private String ret;
    private String url;
    private String rand;
    private String qrcode;

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
