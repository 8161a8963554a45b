package com.seldelia.appgj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.RenviRia.DataClass;
import com.RenviRia.DataPreProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks DataPreProcess: its byte-to-colour helpers, and AnalyzeDecodeData, which turns a corner
 * array, decoded bytes and a source bitmap into a DataClass with a return flag, hex text, a crop
 * and an error code. The outcome changes with MyApplication.usbCodeData, so each case sets that
 * static field first.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPreProcessTest {

    /**
     * Colours change with every step in x and in y, so a crop shifted by one pixel would fail the
     * corner comparisons.
     */
    private static Bitmap colours() {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, (x + y) % 256));
            }
        }
        return bitmap;
    }

    /**
     * Puts the four corners, clockwise from top-left, into slots 11 to 18 of a 19-int array and
     * leaves the other slots at zero. For example, corners(100, 120, 300, 310) fills them with
     * 100, 120, 300, 120, 300, 310, 100, 310.
     */
    private static int[] corners(int minX, int minY, int maxX, int maxY) {
        int[] data = new int[19];
        int[] corners = {minX, minY, maxX, minY, maxX, maxY, minX, maxY};
        System.arraycopy(corners, 0, data, 11, 8);
        return data;
    }

    @Test
    public void bgrBytesBecomeOpaqueColours() {
        // The bytes {1, 2, 3} are read as blue, green, red, giving alpha FF, red 03, green 02 and
        // blue 01. An empty array gives null, and the byte -1 reads as 255.
        assertArrayEquals(new int[]{0xFF030201}, DataPreProcess.convertByteToColor(new byte[]{1, 2, 3}));
        assertNull(DataPreProcess.convertByteToColor(new byte[0]));
        assertEquals(255, DataPreProcess.convertByteToInt((byte) -1));
    }

    @Test
    public void decodedCodeYieldsItsTextAndTheCropWithPaddingRoundedToFour() {
        MyApplication.usbCodeData = "1;12;12;40;4;4;";
        Bitmap source = colours();
        byte[] code = new byte[50];
        code[0] = (byte) 0xAB;
        DataClass result = new DataPreProcess().AnalyzeDecodeData(corners(100, 120, 300, 310), code, source, 400, 400);
        assertEquals(1, result.getRet());
        // The 50 bytes print as 100 hex digits, so code[0] = 0xAB followed by zeros starts with
        // "ab00".
        assertEquals(100, result.getStrRet().length());
        assertEquals("ab00", result.getStrRet().substring(0, 4));
        Bitmap crop = result.getRetBmp();
        // The crop starts 12 pixels left of and above the corners, at (88, 108). Its width is the
        // 200-pixel span plus 24, which is 224. Its height is the 190-pixel span plus 24, which is
        // 214, taken down to the multiple of four 212.
        assertEquals(224, crop.getWidth());
        assertEquals(212, crop.getHeight());
        assertEquals(source.getPixel(88, 108), crop.getPixel(0, 0));
        assertEquals(source.getPixel(88 + 223, 108 + 211), crop.getPixel(223, 211));
    }

    @Test
    public void failedDecodesCarryTheirErrorCode() {
        MyApplication.usbCodeData = null;
        // Without code data the error code is -1 and ret is 0.
        DataClass noCodeData = new DataPreProcess().AnalyzeDecodeData(corners(100, 100, 300, 300), new byte[50], colours(), 400, 400);
        assertEquals(-1, noCodeData.getErData());
        assertEquals(0, noCodeData.getRet());

        MyApplication.usbCodeData = "0;";
        // With "0;" as code data the error code is 4.
        assertEquals(4, new DataPreProcess().AnalyzeDecodeData(corners(100, 100, 300, 300), new byte[50], colours(), 400, 400).getErData());

        MyApplication.usbCodeData = "1;12;12;40;4;4;";
        // A 20-pixel square region gives error code 10, ret 0 and no crop.
        DataClass small = new DataPreProcess().AnalyzeDecodeData(corners(100, 100, 120, 120), new byte[50], colours(), 400, 400);
        assertEquals(10, small.getErData());
        assertEquals(0, small.getRet());
        assertNull(small.getRetBmp());
    }
}
