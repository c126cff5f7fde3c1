/*
 * Stand-in for the host's picture sources that an app reaches through intents that leave it:
 * the chooser (ACTION_CHOOSER) with the system's document picker (ACTION_OPEN_DOCUMENT of
 * image/*) as its target and the camera (ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT) among its
 * initial intents, as utils/SelectImageUtil builds it, and either of those on its own. Given the
 * intent that the app started, it answers as they do once the person has picked or shot a
 * picture: the picker with a content Uri of a document (a small picture that it writes to the
 * host's Pictures directory and serves through the content resolver), the camera by writing its
 * JPEG to the EXTRA_OUTPUT Uri and handing back no data. AppDriver hands its answer to the
 * activity that asked.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class HostGallery {

    /** What the person picks in the chooser. */
    public enum Source { PICKER, CAMERA }

    /** The authority of the documents that the system's picker hands out for pictures. */
    private static final String DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    /** The main colour of the pictures that the picker and the camera give. */
    public static final int COLOR = Color.rgb(40, 120, 200);

    private static Source sSource = Source.PICKER;
    private static int sDocumentId;

    private HostGallery() {
    }

    /** The source that the person picks in the next chooser (the picker until set). */
    public static void choose(Source source) {
        sSource = source;
    }

    /**
     * The answer of the picker or the camera to an intent that the app started, or null when the
     * intent asks for neither.
     */
    public static Instrumentation.ActivityResult answer(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent chosen = null;
            if (sSource == Source.CAMERA) {
                Parcelable[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
                for (int i = 0; initial != null && i < initial.length && chosen == null; i++) {
                    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(((Intent) initial[i]).getAction())) {
                        chosen = (Intent) initial[i];
                    }
                }
            } else {
                chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return chosen == null ? null : answer(chosen);
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            return shoot(intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        if ((Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction()))
                && intent.getType() != null && intent.getType().startsWith("image/")) {
            return pick();
        }
        return null;
    }

    /** The picker: a new picture in the host's Pictures directory, handed out as a document. */
    private static Instrumentation.ActivityResult pick() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        int id = ++sDocumentId;
        File file = new File(directory, "picture" + id + ".png");
        write(file, Bitmap.CompressFormat.PNG);
        Uri uri = new Uri.Builder().scheme("content").authority(DOCUMENTS_AUTHORITY)
                .appendPath("document").appendPath("image:" + id).build();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        Intent data = new Intent();
        data.setData(uri);
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** The camera: a JPEG at the output Uri, no data back; cancelled without a file Uri to write. */
    private static Instrumentation.ActivityResult shoot(Uri output) {
        // Only a file Uri is written here; any other output Uri, a content Uri included, gives a
        // cancelled result, whereas Android's camera apps also write to a content Uri given as
        // EXTRA_OUTPUT.
        if (output == null || !"file".equals(output.getScheme())) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        File file = new File(output.getPath());
        file.getParentFile().mkdirs();
        write(file, Bitmap.CompressFormat.JPEG);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, null);
    }

    /** A 640x480 picture: COLOR, a white disc and a dark band, so that it shows as a picture. */
    private static void write(File file, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(COLOR);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(320, 240, 150, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 400, 640, 480, paint);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bitmap.recycle();
    }
}
