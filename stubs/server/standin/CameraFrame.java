/*
 * Stand-in for the phone's camera pointed at a QR code: it hands the camera that a screen opened
 * one preview frame (NV21, the preview size of Robolectric's shadow camera) showing the QR code of
 * the given text, or a blank frame for null, through the preview callback the screen set.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

public class CameraFrame {

	/** The camera in the screen's hands (the camera it holds) sees the code. */
	public static void show(Activity screen, String text) throws WriterException {
		Camera camera = null;
		for (java.lang.reflect.Field f : screen.getClass().getDeclaredFields()) {
			if (f.getType() == Camera.class) {
				camera = org.robolectric.util.ReflectionHelpers.getField(screen, f.getName());
			}
		}
		if (camera == null) {
			throw new IllegalStateException("no camera open on " + screen.getClass().getSimpleName());
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		if (text != null) {
			int side = Math.min(size.width, size.height);
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						frame[y * size.width + x] = 0;
					}
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
