/*
 * Checks that yuv2nv21 drops chroma row padding and interleaves V before U.
 */
package com.seldelia.appgj.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Arrays;

public class YUVUtilsTest {

    /** A 4x4 planar frame: Y rows padded to 8 bytes, chroma rows to 4, the last rows unpadded. */
    @Test
    public void paddedPlanarChromaIsInterleavedWithoutItsPadding() {
        byte[] u = {1, 2, 0, 0, 3, 4};
        byte[] v = {5, 6, 0, 0, 7, 8};
        byte[] nv21 = YUVUtils.INSTANCE.yuv2nv21(new byte[28], u, v, 8, 4, 4, 1, 1, 1, 4, 4, new byte[24]);
        // Bytes 16 to 23 follow the 16 luma bytes of a 4x4 frame: four V,U pairs, with the padding
        // zeros gone.
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4}, Arrays.copyOfRange(nv21, 16, 24));
    }
}
