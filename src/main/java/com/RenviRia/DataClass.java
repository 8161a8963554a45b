/*
 * Holds one decode outcome: a status code, an error code starting at -1, the decoded text and an
 * optional cropped bitmap, each accessed through plain getters and setters.
 */
package com.RenviRia;

import android.graphics.Bitmap;

public class DataClass {

	 int ret ,ErData = -1;
	 /*0:未处理
	  * 1:处理成功
	  */

	String strRet;
	Bitmap retBmp;
	public int getRet() {
		return ret;
	}
	public void setRet(int ret) {
		this.ret = ret;
	}
	public String getStrRet() {
		return strRet;
	}
	public void setStrRet(String strRet) {
		this.strRet = strRet;
	}
	public Bitmap getRetBmp() {
		return retBmp;
	}
	public void setRetBmp(Bitmap retBmp) {
		this.retBmp = retBmp;
	}
	public int getErData() {
		return ErData;
	}
	public void setErData(int erData) {
		ErData = erData;
	}
	
}
