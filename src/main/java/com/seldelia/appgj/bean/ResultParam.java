/*
 * Carries a bitmap, a raw byte array and a result string, and getUploadStr turns the result string
 * into text ready to upload.
 */
package com.seldelia.appgj.bean;

import android.graphics.Bitmap;

import com.seldelia.appgj.utils.Base64;

public class ResultParam {
    private Bitmap bitmap;
    private byte[] result;
    private String retString;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getResultString() {
        return retString;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }

    public void setResultString(String retString) {
        this.retString = retString;
    }


    /**
     * 获取上传 用的字符串 先转二进制 再转 base64
     */
    public String getUploadStr(){
        // Encodes the string's bytes in the platform default charset, then as Base64; for example
        // "ab" gives bytes 0x61 0x62, which encode to YWI=.
        return Base64.encodeBytes(retString.getBytes());
    }
}
