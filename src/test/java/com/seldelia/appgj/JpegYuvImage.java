/*
 * Encodes the rectangle of an NV21 YuvImage as JPEG. Each pixel's luma and its shared V/U pair are
 * converted to RGB with the JPEG YCbCr coefficients into a BufferedImage the size of the
 * rectangle, and the first JPEG ImageWriter found then writes that image at the requested quality.
 */
package com.seldelia.appgj;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Robolectric has no YuvImage encoder: this shadow turns the NV21 bytes inside the rectangle into
 * a JPEG with the JDK's ImageIO, as the device's encoder would.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws Exception {
        int width = real.getWidth();
        byte[] nv21 = real.getYuvData();
        // NV21 holds width×height luma bytes first, and the interleaved V,U bytes start at this
        // offset.
        int frame = width * real.getHeight();
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // Each chroma row serves two pixel rows, and x & ~1 rounds x down to the start of
                // its pair. In a 4×2 frame with 8 luma bytes, pixel (3, 1) reads luma at 7 and V,
                // U at 10 and 11.
                int uv = frame + (y / 2) * width + (x & ~1);
                // In NV21, V comes before U, and both are centred on 128.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                // Pixels are written relative to the rectangle's top-left corner, so only the
                // rectangle ends up in the image.
                image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // The quality of 0 to 100 scales to ImageIO's range of 0 to 1, so 90 becomes 0.9.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        // Always reports success; errors from ImageIO propagate as exceptions instead.
        return true;
    }

    private static int clamp(double value) {
        // Rounds first and then clips, so 260.4 gives 255 and -3.2 gives 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
