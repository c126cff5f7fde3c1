/*
 * Stand-in for the phone's camera: a Robolectric shadow of android.hardware.Camera (Robolectric's
 * own, plus the camera that was opened last) and show(), which holds a QR code in front of it:
 * the app's preview surface is created, and the camera hands the app's preview callback frames
 * (NV21, at the preview size the app chose) holding a QR code that zxing makes from the given
 * text, each turned a quarter further, as a hand moves the phone, while the app asks for frames.
 * robolectric.properties names the shadow.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera {

    private static Camera sOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        // Any id opens here, always as a back camera; Android's Camera.open throws for an id that
        // the device lacks.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(cameraId, info);
        sOpened = ShadowCamera.open(cameraId);
        return sOpened;
    }

    /** Shows a QR code of {@code text} to the camera whose preview the surface view shows. */
    public static void show(SurfaceView preview, String text) throws WriterException {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        Camera.Size size = sOpened.getParameters().getPreviewSize();
        // Without a preview callback (the code was read) a frame goes nowhere.
        for (int turns = 0; turns < 4; turns++) {
            shadowOf(sOpened).invokePreviewCallback(frame(text, size.width, size.height, turns));
        }
    }

    /** An NV21 frame: the QR code, turned, dark on white in the middle, in the luminance plane. */
    private static byte[] frame(String text, int width, int height, int turns) throws WriterException {
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int codeX = x;
                int codeY = y;
                for (int turn = 0; turn < turns; turn++) {
                    int previous = codeX;
                    codeX = codeY;
                    codeY = side - 1 - previous;
                }
                if (code.get(codeX, codeY)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
