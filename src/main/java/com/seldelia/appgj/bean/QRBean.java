/*
 * Pairs a byte output stream with a string; getOs and setOs hand the stream field back and forth
 * as the same object reference, not a copy.
 */
package com.seldelia.appgj.bean;

import java.io.ByteArrayOutputStream;

public class QRBean {
    private ByteArrayOutputStream baos;
    private String qrStr;

    public ByteArrayOutputStream getOs() {
        return baos;
    }

    public void setOs(ByteArrayOutputStream baos) {
        this.baos = baos;
    }

    public String getQrStr() {
        return qrStr;
    }

    public void setQrStr(String qrStr) {
        this.qrStr = qrStr;
    }
}
