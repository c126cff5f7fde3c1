/*
 * Shows a live camera preview and returns the text of the first QR code it decodes. Once the
 * preview surface exists, CameraListener opens the camera, sets the largest supported preview
 * size, starts the preview and calls scan. scan either runs autofocus, whose callback then
 * installs the preview callback, or installs that callback at once. Each preview frame removes the
 * callback and runs ZXing's QR reader on the frame's luminance data. It then either finishes with
 * the text and RESULT_OK, or calls scan again for another try. Destroying the surface releases the
 * camera and sets the shared mCamera field back to null.
 */
package me.quavovio.smartlock.activity.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class ScanQRCodeActiviy extends AbstractBaseActivity {
    public static final String INTENT_KEY_RESULT = "RESULT";

    /**
     * The same camera index is used both to open the camera and to look up which way it faces when
     * a frame is decoded.
     */
    private static final int TARGET_CAMERA_ID = 0;
    /**
     * Camera.open(int) exists only from this API level, so older devices use the no-argument open.
     */
    private static final int CAMERA_OPEN_NO_PARAMETER_SDK_INT = 9;

    private View mGuide;
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * A single listener object acts as the surface, autofocus and preview callback, so scan always
     * hands back this same instance.
     */
    private CameraListener mCameraListener = new CameraListener();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_d4_1);

        mSurfaceView = (SurfaceView) super.findViewById(R.id.surfaceView);
        mGuide = super.findViewById(R.id.guide);
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are measured by the time the window gains focus. The margins shrink the
        // guide's longer side to match its shorter one, which leaves a centered square; for
        // example, a 600x1000 guide gets margins of 200 at the top and bottom.
        if (hasFocus) {
            final  FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mGuide.getLayoutParams();
            int marginVertical = 0;
            int marginHorizontal = 0;

            if (mGuide.getHeight() > mGuide.getWidth()) {
                marginVertical = (mGuide.getHeight() - mGuide.getWidth()) / 2;
            } else {
                marginHorizontal = (mGuide.getWidth() - mGuide.getHeight()) / 2;
            }

            layoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final SurfaceHolder holder = mSurfaceView.getHolder();
        // Adding the callback here means surfaceCreated, and so the opening of the camera, follows
        // creation of the surface.
        holder.addCallback(mCameraListener);
    }

    private class CameraListener implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback, Camera.PreviewCallback {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // getCameraInstance returns null if opening fails, and the screen then closes.
            ScanQRCodeActiviy.this.mCamera = getCameraInstance();
            if (ScanQRCodeActiviy.this.mCamera == null) {
                finish();
                return;
            }

            // If setPreviewDisplay fails, the error is only logged and the preview has no display.
            try {
                ScanQRCodeActiviy.this.mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // mCamera is null here when opening failed in surfaceCreated.
            if (mCamera == null) {
                return;
            }
            // This rotates only the on-screen preview for portrait use; the frame data passed to
            // onPreviewFrame keeps the sensor's own orientation.
            mCamera.setDisplayOrientation(90);

            final Camera.Size size = getMaxSupportedPreviewSizes(mCamera);
            final Camera.Parameters params = mCamera.getParameters();

            params.setPreviewSize(size.width, size.height);

            mCamera.setParameters(params);

            int portraitWidth;
            int portraitHeight;

            // The width and height are put in portrait order, so width is always the shorter side.
            if (size.width < size.height) {
                portraitWidth = size.width;
                portraitHeight = size.height;
            } else {
                portraitWidth = size.height;
                portraitHeight = size.width;
            }

            final ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.width = mSurfaceView.getWidth();
            // The height follows the preview's aspect ratio at the view's current width. For
            // example, a 1920x1080 preview on a view 1080 pixels wide gives 1080 * 1920 / 1080 =
            // 1920.
            layoutParams.height = (int) ((float)layoutParams.width * portraitHeight / (float)portraitWidth);

            // Preview callbacks deliver frames only while the preview is running, so the preview
            // starts before scanning.
            mCamera.startPreview();
            scan(mCameraListener);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera == null) {
                return;
            }
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The preview callback is installed whether focusing succeeded or not, so scanning
            // goes on either way.
            camera.setPreviewCallback(mCameraListener);
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // Removing the callback first means each scan call delivers at most one frame to
            // decode.
            camera.setPreviewCallback(null);
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(TARGET_CAMERA_ID, cameraInfo);
            final int dataWidth = camera.getParameters().getPreviewSize().width;
            final int dataHeight = camera.getParameters().getPreviewSize().height;
            final boolean reverseHorizontal = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            // The crop covers the whole frame. The leading Y plane of the default NV21 preview
            // data gives the luminance, and front-facing frames are mirrored back.
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    data, dataWidth, dataHeight, 0, 0, dataWidth, dataHeight, reverseHorizontal);
            final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            final Reader reader = new QRCodeReader();

            try {
                final Result result = reader.decode(bitmap);
                camera.stopPreview();
                finishOk(result.getText());
            } catch (Exception e) {
                scan(mCameraListener);
            }
        }
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * This checks the device's system feature list, not the focus modes of the camera that was
     * opened.
     */
    private static boolean hasFeatureAutoFocus(final Context context) {
        return context.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    private void scan(final Camera.AutoFocusCallback autoFocusCallback) {
        if (hasFeatureAutoFocus(this)){
            // Cancelling first clears any focus run still pending before a new one starts.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(autoFocusCallback);
        } else {
            mCamera.setPreviewCallback(mCameraListener);
        }
    }

    /**
     * Returns null if open throws, for example when the camera is in use or cannot be opened.
     */
    private static Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Build.VERSION.SDK_INT < CAMERA_OPEN_NO_PARAMETER_SDK_INT
                    ? Camera.open() : Camera.open(TARGET_CAMERA_ID);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

        return camera;
    }

    private void finishOk(final String result) {
        final Intent intentResult = new Intent();
        intentResult.putExtra(INTENT_KEY_RESULT, result);
        super.setResult(RESULT_OK, intentResult);
        this.finish();
    }

    /**
     * Picks the supported size with the largest pixel area. Because of the <= test, a tie keeps
     * the size found first. For example, 1920x1080 (2073600) beats 1280x720 (921600). An empty
     * list gives null.
     */
    private static Camera.Size getMaxSupportedPreviewSizes(final Camera camera) {
        Camera.Size maxSize = null;
        camera.getParameters();
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            if (maxSize != null
                    && size.width * size.height <= maxSize.width * maxSize.height) {
                continue;
            }
            maxSize = size;
        }
        return maxSize;
    }
}
