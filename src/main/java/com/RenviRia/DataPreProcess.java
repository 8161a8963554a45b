/*
 * Wraps a native library that is loaded when the class initializes. AnalyzeDecodeData first
 * flattens a bitmap into B,G,R bytes. It then derives a padded crop box from the corner
 * coordinates in data and parses per-code layout values from MyApplication.usbCodeData. It calls
 * JudgeDCodeData and packs the result into a DataClass, adding a cropped bitmap on success.
 * BmpData flattens a bitmap the same way, lets MyBmpProcess fill a destination buffer and rebuilds
 * a bitmap from it through convertByteToColor. The Get methods forward directly to native string
 * getters.
 */
package com.RenviRia;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.seldelia.appgj.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataPreProcess {
	
	static{
		// A load failure is only logged, so the class still initializes, and any native method
		// called later throws UnsatisfiedLinkError.
		try{
			System.loadLibrary("MyDataProcess");
		}catch(Throwable t){
			Log.d("zzzzz", "加载MyDataProcess库异常"+t.toString());
		}

	}

	public native String JudgeDCodeData(int[] Data, int iDlimit, byte[] pd_code, byte[] pSourceData, int iSrcWidth,
			int iSrcHeight, int iXOffset, int iYOffset, int iLenW, int iLenH, byte[] InfoD, int iCodeNum,
			int[] xoffset, int[] yoffset, int[] len_w, int[] ID_x, int[] ID_y, int DecodeValue, int TarWidth, int TarHeight);
	public native String MyHttpData();
	public native String MyHostData();
	public native String MyUSBCodeData();
	public native String MyAppVersion();
	public native String UpdataMsgHttp();

	public native boolean MyBmpProcess(byte[] org,int orgWidth,int orgHeight,int conWidth,int conHeight,boolean invert,byte[] dest);

	/**
	 * Writes into the zznew folder of external storage; if that folder or file cannot be opened,
	 * the exception is printed and nothing is written, and try-with-resources closes the stream.
	 */
	public void writeSDFile(String fileName, byte[] bytes) {
		File dir = new File(Environment.getExternalStorageDirectory(), "zznew");
		File file = new File(dir, fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * data must hold at least 19 entries, because indices 11 to 18 are read; the result has ret 1
	 * only when the native decoder returns a string of 80 or more characters.
	 */
	public DataClass AnalyzeDecodeData(int[] data,byte[] pData,Bitmap bit,int conWidth,int conHeight){

		DataClass dataClass = new DataClass();

		//原始图片转为按B、G、R顺序存放的字节数据
		int iSrcWidth = bit.getWidth();
		int iSrcHeight = bit.getHeight();
		int[] colors = new int[iSrcWidth * iSrcHeight];
		bit.getPixels(colors, 0, iSrcWidth, 0, 0, iSrcWidth, iSrcHeight);
		// Three bytes per pixel with alpha dropped, low byte first; for example, pixel 0xFF112233
		// becomes 0x33, 0x22, 0x11.
		byte[] pSourceData = new byte[3 * iSrcWidth * iSrcHeight];
		int k = 0;
		for (int i = 0; i < iSrcHeight; i++) {
			for (int j = 0; j < iSrcWidth ; j++) {
				pSourceData[k++] = (byte) (colors[i * iSrcWidth + j] & 0X000000FF);
				pSourceData[k++] = (byte) (colors[i * iSrcWidth + j] >> 8 & 0X000000FF);
				pSourceData[k++] = (byte) (colors[i * iSrcWidth + j] >> 16 & 0X000000FF);
			}
		}

		//在data[11..18]中取奇数位(X)和偶数位(Y)的最小值与最大值
		int j;
		// These variables hold indices, not values: they start at the first Y (12) and the first X
		// (11), so the scan begins at 13 and ends at 18.
		int num1 = 12;int num2 = 12;int num3 = 11;int num4 = 11;
		for(j = 13;j < 19;j++){
			if(j%2 == 0){
				if(data[num1] > data[j])	num1 = j;
				if(data[num2] < data[j])	num2 = j;
			}
			if(j%2 == 1){
				if(data[num3] > data[j])	num3 = j;
				if(data[num4] < data[j])	num4 = j;
			}
		}
		//原始数据边框XY
		//-+24偏移，并能被4整除
		int iCutXOff,iCutYOff,iCutW,iCutH;
		// The box is padded by 12 on each side; for example, X values from 100 to 199 give offset
		// 88 and width 100+24=124.
		iCutXOff = data[num3]-12;
		iCutYOff = data[num1]-12;
		iCutW = data[num4]-data[num3]+1+24;
		iCutH = data[num2]-data[num1]+1+24; 

		int wRemainder,hRemainder;
		// Sizes are rounded down to a multiple of 4, so a width of 127 becomes 124.
		wRemainder = iCutW%4;
		if(wRemainder != 0)	iCutW = iCutW - wRemainder;
		hRemainder = iCutH%4;
		if(hRemainder != 0)	iCutH = iCutH - hRemainder;
		if(iCutYOff+iCutH > bit.getHeight())	iCutH = bit.getHeight()-iCutYOff;
		//判断切割块长度
		if (iCutYOff<=0)   
			iCutYOff=1;

		if (iCutXOff<=0)
			iCutXOff=1;
		if (iCutXOff+iCutW > bit.getWidth()){
			iCutW =  bit.getWidth()-iCutXOff-1;
		}
		if (iCutYOff+iCutH > bit.getHeight()){
			iCutH =  bit.getHeight()-iCutYOff-1;
		}

		// The native call fills this buffer with the cropped region as B,G,R bytes, three per cut
		// pixel.
		byte[] outData = new byte[iCutW*iCutH*3];

		String strData;
		String strTemp;

		// Expected layout: a count, then five ';'-terminated fields per code (x offset, y offset,
		// len_w, ID_x, ID_y); for example, "1;10;20;30;4;5;" yields codeNum 1. When the text is
		// null, pos1 stays 0 and the empty-count branch below returns failure.
		String usbCodeData = MyApplication.usbCodeData;
		int pos1 = 0;
		if(usbCodeData != null){
			Log.d("SO_2", "usbCodeData = "+usbCodeData);
			pos1 = usbCodeData.indexOf(";", 0);
		}
		//无分隔符，返回失败
		if(pos1 == -1)	{
			Log.d("SO_2","pos1 == -1");
			dataClass.setErData(-1);
			dataClass.setRet(0);
			dataClass.setStrRet(null);
			return dataClass;
		}
		if(usbCodeData != null){
			strTemp = usbCodeData.substring(0,pos1);
			usbCodeData = usbCodeData.substring(pos1+1,usbCodeData.length());
		}else{
			strTemp = null;
		}
		// An empty count gives the same failure result as a missing separator: ret 0, ErData -1
		// and no text.
		if (TextUtils.isEmpty(strTemp)) {
			Log.d("SO_2","strTemp is empty");
			dataClass.setErData(-1);
			dataClass.setRet(0);
			dataClass.setStrRet(null);
			return dataClass;
		}
		// A non-numeric count throws NumberFormatException, while a count of 0 yields empty arrays
		// and skips the loop.
		int codeNum = Integer.parseInt(strTemp);
		int xoffset[] = new int[codeNum];
		int yoffset[] = new int[codeNum];
		int len_w[] = new int[codeNum];
		int ID_x[] = new int[codeNum];
		int ID_y[] = new int[codeNum];
		// Each pass consumes five fields and leaves the remainder in usbCodeData for the next
		// code.
		for(int i = 0;i < codeNum;i++){
			pos1 = usbCodeData.indexOf(";",0);
			String p1 = usbCodeData.substring(0,pos1);
			String str1 = usbCodeData.substring(pos1+1,usbCodeData.length());

			xoffset[i] = Integer.parseInt(p1);

			pos1 = str1.indexOf(";",0);
			String p2 = str1.substring(0,pos1);
			String str2 = str1.substring(pos1+1,str1.length());

			yoffset[i] = Integer.parseInt(p2);

			pos1 = str2.indexOf(";",0);
			String p3 = str2.substring(0,pos1);
			String str3 = str2.substring(pos1+1,str2.length());

			len_w[i] = Integer.parseInt(p3);

			pos1 = str3.indexOf(";",0);
			String p4 = str3.substring(0,pos1);
			String str4 = str3.substring(pos1+1,str3.length());

			ID_x[i] = Integer.parseInt(p4);

			pos1 = str4.indexOf(";",0);
			String p5 = str4.substring(0,pos1);
			usbCodeData = str4.substring(pos1+1,str4.length());

			ID_y[i] = Integer.parseInt(p5);

		}

		//开始解码
		Log.d("SO_2","Before JudgeDCodeData" + " preWidth="+Integer.toString(conWidth) + ",preHeight="+ Integer.toString(conHeight));
		// JudgeDCodeData reads the B,G,R source and the crop box, fills outData, and returns
		// either null or a string whose length decides the outcome.
		strData = this.JudgeDCodeData(data, 20, pData, pSourceData, iSrcWidth, iSrcHeight, iCutXOff, iCutYOff,
				iCutW, iCutH,
				outData, codeNum,
				xoffset, yoffset, len_w, ID_x, ID_y,
				-1, conWidth, conHeight);

		// On null, ErData keeps -1 and strRet stays null.
		if(strData == null)
		{
			Log.d("SO_2", "strData==null");
			dataClass.setRet(0);
			return dataClass;//解码失败
		}

		Log.d("SO_2", "After JudgeDCodeData");
		int strlen = strData.length();

		// Shorter strings carry an error code: length 2 parses both characters, and any other
		// short length parses only the first, so "7;x" yields 7.
		if(strlen >= 80)
			dataClass.setRet(1);
		else{
			int data1;
			if(strlen==2){
				data1 =Integer.parseInt(strData.substring(0, 2));
			}else{
				data1 =Integer.parseInt(strData.substring(0, 1));
			}
			dataClass.setErData(data1);//返回错误信息
			Log.d("SO_2", "ReProcess Failed:strData="+strData+",strlen="+Integer.toString(strlen));
			dataClass.setRet(0);
		}


		if(dataClass.getRet() == 1){
	        // outData is converted back to ARGB pixels, and its size matches iCutW by iCutH.
	        Bitmap save = Bitmap.createBitmap(convertByteToColor(outData), iCutW, iCutH, Bitmap.Config.ARGB_8888);
	        dataClass.setRetBmp(save);
		}
		
		// The text is stored for both success and error results.
		dataClass.setStrRet(strData);//条码
		return dataClass;
		
	}
	
	public String GetHttpData(){
		return this.MyHttpData();	
	}
	public String GetHostData(){
		return this.MyHostData();	
	}
	public String GetUSBCodeData(){
		return this.MyUSBCodeData();	
	}
	public String GetAppVersionUrl(){
		return this.MyAppVersion();	
	}
	public String GetUpdataMsgHttpUrl(){
		return this.UpdataMsgHttp();	
	}
	/**
	 * Returns true only for one or more ASCII digits, so "-5" and "" both give false.
	 */
	private boolean checkStringCanParseInt(String str)
    {
        if (!TextUtils.isEmpty(str) && str.matches("[0-9]+"))
            return true;
        return false;
    }
	/**
	 * Replaces any existing PNG of that name in the external storage root; IOExceptions are
	 * swallowed, and PNG output ignores the quality value of 90.
	 */
	private void saveBitmap(String fileName, Bitmap bitmap) {  
		    File file = new File(Environment.getExternalStorageDirectory(), fileName + ".png");  
		    if(file.exists()){  
			      file.delete();  
			} 
		    try {  
		        FileOutputStream out = new FileOutputStream(file);  
		        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);  
		        out.flush();  
		        out.close();  
		    } catch (IOException e) {  
		    }  
		}

	/**
	 * Returns null for empty input; otherwise returns one opaque ARGB int per 3 bytes.
	 */
	public static int[] convertByteToColor(byte[] data) { 
		int size = data.length; 
		if (size == 0) { 
		return null; 
		} 

		// 理论上data的长度应该是3的倍数，这里做个兼容 
		int color_int_size = size % 3 == 0 ? size / 3 : size / 3 + 1; 
		int[] color = new int[color_int_size]; 
		int alpha = 0xFF000000; 
		if (size % 3 != 0) { 
		// 不是3的倍数 
		for (int i = 0; i < color_int_size - 1; i++) { 
		color[i] = (convertByteToInt(data[i * 3]) << 16) 
				| (convertByteToInt(data[i * 3 + 1]) << 8) 
				| convertByteToInt(data[i * 3 + 2]) | alpha; 
		} 
		color[color_int_size - 1] =  - 0x1000000; 
		} else { 
			// 是3的倍数，数据按B、G、R顺序存放 
			int j; 
			for (int i = 0; i < color_int_size; i++) { 
				j = i * 3; 
				// The bytes 0x33, 0x22, 0x11 become 0xFF112233, reversing the packing used by the
				// callers.
				color[i] = (convertByteToInt(data[j + 2]) << 16) 
				| (convertByteToInt(data[j + 1]) << 8) 
				| convertByteToInt(data[j]) | alpha; 
				} 
				} 
				return color; 
			} 

	public static int convertByteToInt(byte data) { 

		// Yields the unsigned value from 0 to 255; for example, byte -1 gives 15*16+15 = 255.
		int highBit = (data >> 4) & 0x0F; 
		int lowBit = 0x0F & data; 
		return highBit * 16 + lowBit; 
	}

	public Bitmap BmpData(Bitmap bmp,int conWidth,int conHeight,boolean invert){

		int iSrcWidth = bmp.getWidth();
		int iSrcHeight = bmp.getHeight();
		byte[] pDestData = null;


		//原始测试图片处理
		int[] colors = new int[iSrcWidth * iSrcHeight];
		bmp.getPixels(colors, 0, iSrcWidth, 0, 0, iSrcWidth, iSrcHeight);
		byte[] pSourceData;
		byte a,b,c;
		pSourceData = new byte[3 * iSrcWidth * iSrcHeight];
		int k = 0;
		for (int i = 0; i < iSrcHeight; i++) {
			for (int j = 0; j < iSrcWidth ; j++) {
				a =(byte) (colors[i * iSrcWidth + j] & 0X000000FF);
				b = (byte) (colors[i * iSrcWidth + j] >> 8 & 0X000000FF);
				c = (byte) (colors[i * iSrcWidth + j] >> 16 & 0X000000FF);

				pSourceData[k++] = a;
				pSourceData[k++] = b;
				pSourceData[k++] = c;
			}
		}


		int destWidth,destHeight;
		// Without invert, the output is the requested size plus 40 in each dimension (200 becomes
		// 240); with invert, it keeps the source size.
		if(invert == false){
			destWidth = conWidth +40;
			destHeight = conHeight +40;
		}else{
			destWidth = iSrcWidth;
			destHeight = iSrcHeight;
		}
		pDestData = new byte[destWidth*destHeight*3];

		Log.d("SO_1", "Befor MyBmpProcess");
		Log.d("SO_1", ""+iSrcWidth);
		Log.d("SO_1", ""+iSrcHeight);
		Log.d("SO_1", ""+conWidth);
		Log.d("SO_1", ""+conHeight);
		Log.d("SO_1", ""+invert);
		Log.d("SO_1", new String(pDestData));
		Log.d("SO_1", new String(pSourceData));
		// MyBmpProcess writes into pDestData, whose size must equal destWidth*destHeight*3 for
		// createBitmap below to get enough pixels.
		this.MyBmpProcess(pSourceData,iSrcWidth,iSrcHeight,conWidth,conHeight,invert,pDestData);
		Log.d("SO_1", "After MyBmpProcess");

		return Bitmap.createBitmap(convertByteToColor(pDestData), destWidth, destHeight, Bitmap.Config.ARGB_8888);
	}

}
