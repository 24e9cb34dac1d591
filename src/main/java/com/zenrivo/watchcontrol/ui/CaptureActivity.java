/*
 * Runs a camera preview on a SurfaceView and gives every frame to a ZXing QR reader until one
 * decodes. The camera is opened in onResume and released in onPause. The surface callbacks record
 * whether a display target exists, and the preview starts from whichever of the two arrives last.
 * A decoded frame detaches the frame callback, plays a beep and returns the text to the caller.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.io.IOException;

/**
 * Scans a QR code with the camera. Each preview frame is decoded until one holds a code; then the
 * beep plays and the text goes back to the caller with result code 1 in the "RESULT" extra.
 */
public class CaptureActivity extends CommonActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /**
     * Equal to Activity.RESULT_FIRST_USER, so a caller must test for 1 rather than RESULT_OK.
     */
    private static final int RESULT_SCANNED = 1;

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume starts the preview only while it
     * is true, because setPreviewDisplay needs a live surface.
     */
    private boolean mHasSurface = false;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_camera);
        mHolder = ((SurfaceView) findViewById(R.id.view1)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() takes the first back-facing camera and returns null when there is
            // none, so both the exception and a null result close the screen below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            LogWriter.e(TAG, "open camera failed: " + e.getMessage());
        }
        if (mCamera == null) {
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The frame callback is removed before stopping so no late frame reaches
            // onPreviewFrame after release; nulling the field also makes onPreviewFrame return
            // early.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            LogWriter.e(TAG, "start preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // Without a camera yet, onResume starts the preview once it has opened one.
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || mCamera == null) {
            return;
        }
        // The luminance plane of the preview frame is all the reader needs.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The whole frame is read: crop offset 0,0 and the full preview width and height, not
            // mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                    size.height, 0, 0, size.width, size.height, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            onScanned(result.getText());
        } catch (ReaderException e) {
            // no code in this frame; the next one is tried
        } finally {
            // Runs on success and failure alike, so state from one frame never carries into the
            // next.
            mReader.reset();
        }
    }

    private void onScanned(String text) {
        // Stops further frames, so later frames that also hold the code do not call this again
        // before the activity goes away.
        mCamera.setPreviewCallback(null);
        MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
        // MediaPlayer.create returns null when the sound cannot be prepared; the text is then
        // returned without a beep, and a started player releases itself when the sound ends.
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
        Intent intent = new Intent();
        intent.putExtra("RESULT", text);
        setResult(RESULT_SCANNED, intent);
        finish();
    }
}
