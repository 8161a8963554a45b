/*
 * Feeds camera frames' luminance to a zxing reader, resetting it after every try; the first
 * decoded text, posted to the UI thread, finishes with RESULT_OK and extra "result", later
 * ignored.
 */
package com.desclass.scan.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

/**
 * Stand-in for the scanner library's capture screen: reads a QR code from the camera's NV21 frames
 * with zxing and answers RESULT_OK with its text in extra "result".
 */
public class CaptureActivity extends AppCompatActivity {

    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean done;

    public final FrameProcessor processor = new FrameProcessor() {
        @Override
        public void process(Frame frame) {
            byte[] data = frame.getData();
            int width = frame.getSize().getWidth();
            int height = frame.getSize().getHeight();
            try {
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                runOnUiThread(() -> finishWith(result.getText()));
            } catch (Exception e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraView cameraView = new CameraView(this);
        setContentView(cameraView);
        cameraView.setLifecycleOwner(this);
        cameraView.addFrameProcessor(processor);
    }

    private void finishWith(String text) {
        if (done) {
            return;
        }
        done = true;
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }
}
