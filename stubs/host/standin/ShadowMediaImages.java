/*
 * Stand-in for Android's MediaStore.Images.Media.getBitmap on the host: it decodes the picture
 * that the content resolver opens for the Uri, as Android does, where Robolectric's own shadow
 * hands back a made-up 100x100 bitmap. utils/SelectImageUtil reads the picker's pictures
 * (HostGallery) through it.
 */
package standin;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
