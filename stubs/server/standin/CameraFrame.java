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

	/** The camera in the screen's hands sees the code; the field is the one the screen opened. */
	public static void show(Activity screen, String text, String cameraField) throws WriterException {
		Camera camera = org.robolectric.util.ReflectionHelpers.getField(screen, cameraField);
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
