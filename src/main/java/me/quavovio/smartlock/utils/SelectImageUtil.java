/*
 * Builds a chooser intent that offers a document picker for images plus a camera capture into a
 * timestamped DCIM file, then turns the activity result into a cropped, rotated, downscaled
 * bitmap. The result is saved as a PNG in the app's private files and shown in an ImageView. The
 * static mPictureUri links the two steps: selectImage sets it, and setImageView reads it when the
 * result carries no image, so a chooser must be built before its result is handled. Orientation
 * comes from MediaStore or EXIF, and loadImage crops a square for account images or a 288:160
 * strip for lock images.
 */
package me.quavovio.smartlock.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.quavovio.smartlock.R;

public class SelectImageUtil {

    /**
     * Passed to loadImage as target_type: this value selects the square centre crop; any value
     * other than TARGET_LOCK_IMAGE gets the same treatment.
     */
    private static final int TARGET_ACCOUNT_IMAGE = 1;
    /**
     * Selects the 288:160 centre crop in loadImage.
     */
    private static final int TARGET_LOCK_IMAGE = 2;
    /**
     * Camera output location from the most recent selectImage call, kept in a static so
     * setImageView can find the photo later; each new chooser replaces it.
     */
    private static Uri mPictureUri;

    /**
     * Profile画像選択用Intentの生成
     *
     * @param context コンテキスト
     * @return intent インテント
     */
    public static Intent selectImageProfile(Context context) {
        // false only changes the chooser title; the intents offered are the same.
        return selectImage(context, false);
    }

    /**
     * lock画像選択用Intentの生成
     *
     * @param context コンテキスト
     * @return intent インテント
     */
    public static Intent selectImageLock(Context context) {
        // true picks the lock chooser title; gallery and camera options are identical to the
        // profile variant.
        return selectImage(context, true);
    }

    /**
     * 画像選択用Intentの生成
     *
     * @param context コンテキスト
     * @return intent インテント
     */
    private static Intent selectImage(Context context ,boolean lock) {
        // ギャラリーから写真を選ぶ時のインテントを生成する
        // ACTION_OPEN_DOCUMENTを使用する
        Intent intentFromGallery;
        // The document picker returns a content URI in the result's data, which setImageView reads
        // through intent.getData().
        intentFromGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to image MIME types; the concrete type may come back on the result
        // intent and steer decideImageOrientation.
        intentFromGallery.setType("image/*");

        // 写真を撮る時のインテントを生成する
        File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A millisecond timestamp gives each chooser its own target file, so an earlier photo is
        // not overwritten.
        String photoFileName = System.currentTimeMillis() + ".jpg";
        File cameraFilePath = new File(pathExternalPublicDir, photoFileName);
        // Stored before the chooser is shown because the camera writes to this path and the result
        // may not name it.
        mPictureUri = Uri.fromFile(cameraFilePath);
        Intent intentFromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera saves the full image to the file instead of returning it in
        // the result.
        intentFromCamera.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);

        Intent intent;
        // Both branches build the same chooser and differ only in the title resource.
        if(lock) {
            // chooserを生成してreturnする
             intent = Intent.createChooser(intentFromGallery,
                     context.getString(R.string.string_188));
            // EXTRA_INITIAL_INTENTS lists the camera beside the gallery apps in one chooser.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentFromCamera});
        }else{
            intent = Intent.createChooser(intentFromGallery,
                    context.getString(R.string.string_185));
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentFromCamera});
        }
        return intent;
    }

    /**
     * Crops a square for the account image; returns the saved file or null.
     */
    public static File setImageViewAccount(Context context, Intent intent, ImageView imageView) {
        return setImageView(context, intent, imageView, TARGET_ACCOUNT_IMAGE);
    }

    /**
     * Crops a 288:160 strip for the lock image; returns the saved file or null.
     */
    public static File setImageViewLock(Context context, Intent intent, ImageView imageView) {
        return setImageView(context, intent, imageView, TARGET_LOCK_IMAGE);
    }

    /**
     * イメージビューを設定する
     *
     * @param context アクティビティ
     * @param intent  インテント
     */
    private static File setImageView(Context context, Intent intent, ImageView imageView, int target) {
        // A non-null result is searched in order: the "data" extra bitmap, then the picked URI,
        // then (above API 22) the camera file in mPictureUri.
        if (intent != null) {
            Bitmap bitmap = null;
            Bitmap newBitmap = null;
            try {
                // 画像
                bitmap = intent.getParcelableExtra("data");
                // Stays 0 (no rotation) when the image came from the "data" extra, because no
                // orientation lookup is made on that path.
                int degree = 0;
                if (bitmap == null && intent.getData() != null) {
                    Uri uri = intent.getData();
                    degree = decideImageOrientation(context, uri, intent.getType(), intent);
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                }

                // On API 22 and below a result with neither extra nor data yields no image and
                // falls through to return null.
                if (Build.VERSION.SDK_INT > 22) {
                    if (bitmap == null) {
                        Uri uri = mPictureUri;
                        degree = decideImageOrientation(context, uri, intent.getType(), intent);
                        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    }
                }

                if (bitmap != null) {
                    // 512 is the largest width the result can have; smaller images are not
                    // enlarged.
                    newBitmap = loadImage(bitmap, 512, degree, target);
                    // Both targets write to the same file name, so the account and lock images
                    // replace each other's saved file.
                    File outputFile = saveAccountImageToLocalArea(context, newBitmap, "account_image");
                    // The view gets a fresh decode of the saved file because newBitmap and bitmap
                    // are recycled in the finally block below.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(outputFile.getAbsolutePath()));

                    return outputFile;
                }
            } catch (Exception e) {
                // Any failure in lookup, decoding or saving gives null, and the finally block
                // still frees whatever bitmaps were created.
                return null;
            } finally {
                if (newBitmap != null) {
                    newBitmap.recycle();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            // Reached only when no source produced a bitmap.
            return null;
        } else {
            // intentがnullの場合はカメラで撮影した画像を使う
            Uri uri = mPictureUri;

            // Any URI from Uri.fromFile has a path. A missing URI or a null path returns null
            // before the scan.
            String photoPath = uri == null ? null : uri.getPath();
            // A null intent, with no earlier chooser or with a URI that has no path, ends here
            // with null.
            if (photoPath == null) {
                return null;
            } else {
                // ギャラリーに登録する
                MediaScannerConnection.scanFile(context,
                        new String[]{photoPath}, new String[]{"image/jpeg"}, null);

                // Exifを取得して、回転の度合いを取得する
                ExifInterface exif;
                try {
                    // Reads EXIF straight from the file path, which works because mPictureUri is a
                    // file URI.
                    exif = new ExifInterface(photoPath);
                } catch (IOException e) {
                    return null;
                }

                // A missing tag reads as 0, which falls to the default case and means no rotation.
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                int targetDegree;
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        targetDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        targetDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        targetDegree = 270;
                        break;
                    default:
                        targetDegree = 0;
                        break;
                }

                // Uriから画像を読み込み、切り取り・回転する
                Bitmap bitmap = createBitmapFromUri(context, uri);
                if (bitmap == null) {
                    return null;
                }
                // Same 512 size limit as the non-null intent path.
                Bitmap newBitmap = loadImage(bitmap, 512, targetDegree, target);
                try {
                    // 回転したイメージを保存する
                    File outputFile = saveAccountImageToLocalArea(context, newBitmap,
                            "account_image");
                    // Decoding the saved PNG lets the recycles in finally run without affecting
                    // the displayed image.
                    Bitmap bitmp = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                    imageView.setImageBitmap(bitmp);

                    return outputFile;
                } catch (Exception e) {
                    return null;
                } finally {
                    bitmap.recycle();
                    newBitmap.recycle();
                }
            }
        }
    }

    /**
     * For lock images it rotates first and then cuts the largest centred 288:160 area; for account
     * images it cuts a centred square and then rotates and scales in one step. Example for
     * account: 1200×800 gives an x offset of 600 − 400 = 200, an 800×800 square, and a scale of
     * 512 / 800 = 0.64, so the result is 512×512.
     */
    private static Bitmap loadImage(Bitmap bitmap, int imageViewSize, int target_angle, int target_type) {
        Bitmap resultBitmap;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if (target_type == TARGET_LOCK_IMAGE) {

            // 画像の真ん中を288:160の比率で切り取る
            Matrix saveMatrix = new Matrix();
            // targetDegreeで指定された角度分回転する
            if (target_angle != 0) {
                saveMatrix.postRotate(target_angle);
            }

            // The whole bitmap is rotated first so the aspect test below uses the displayed width
            // and height, not the stored ones.
            Bitmap savingBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
                    saveMatrix, true);

            int savingBitmapWidth = savingBitmap.getWidth();
            int savingBitmapHeight = savingBitmap.getHeight();

            // 今回は画像の表示サイズを決めてそれにフィットさせる
            int useWidth = savingBitmapWidth;    //切り取る横のサイズ
            int useHeight = savingBitmapHeight;    //切り取る縦のサイズ

            // Multiplication comes before division so the ratio is kept. For a 1000-pixel height:
            // 1000 × 288 / 160 = 1800.
            if ((useHeight * 288 / 160) > savingBitmapWidth) {
                useWidth = savingBitmapWidth;
                // The width is the limiting side. For example, a 1000-pixel width gives a height
                // of 1000 × 160 / 288 = 555.
                useHeight = savingBitmapWidth * 160 / 288;
            } else {
                // Example: 2000×800 needs 1440 of width, which fits, so the height stays and the
                // crop is 1440×800.
                useWidth = useHeight * 288 / 160;
            }

            // 画像のスケール
            float scale = (float) imageViewSize / useWidth;

            // fitting matrix
            Matrix imageMatrix = new Matrix();
            if (scale < 1.0f) {
                // 拡大はせず、縮小する場合のみScale倍率を適用する
                imageMatrix.postScale(scale, scale);
            }

            // 真ん中から切り取る
            resultBitmap = Bitmap.createBitmap(savingBitmap, (savingBitmapWidth - useWidth) / 2, (savingBitmapHeight - useHeight) / 2, useWidth, useHeight, imageMatrix, true);

        } else {

            // 画像の真ん中を切り取る
            if (bitmapWidth > bitmapHeight) {
                // 横長の場合は高さを基準にして正方形に切り取る
                int targetWidth = bitmapWidth / 2 - (bitmapHeight / 2);
                bitmap = Bitmap.createBitmap(bitmap, targetWidth, 0, bitmapHeight, bitmapHeight);
            } else {
                // 縦長の場合は横幅を基準にして正方形に切り取る
                int targetHeight = bitmapHeight / 2 - (bitmapWidth / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, targetHeight, bitmapWidth, bitmapWidth);
            }

            int targetWidth = bitmap.getWidth();
            int targetHeight = bitmap.getHeight();

            // The input is square here, so one width-based scale fits both sides.
            float scale = (float) imageViewSize / targetWidth;
            // 正しい方向に回転させる為
            Matrix matrix = new Matrix();
            // targetDegreeで指定された角度分回転する
            if (target_angle != 0) {
                matrix.postRotate(target_angle);
            }

            if (scale < 1.0f) {
                // 拡大はせず、縮小する場合のみScale倍率を適用する
                matrix.postScale(scale, scale);
            }
            // Rotating a square keeps its size, which is why rotation can come after the crop in
            // this branch.
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, targetWidth, targetHeight, matrix, true);
        }
        return resultBitmap;
    }

    /**
     * 指定されたUriからBitmap画像を生成する
     *
     * @param context コンテキスト
     * @param uri     Uri
     */
    private static Bitmap createBitmapFromUri(Context context, Uri uri) {

        // Reads the stream twice: first only the bounds, then the pixels, because a decoded stream
        // cannot be read again.
        Bitmap bitmapImage = null;
        ContentResolver contentResolver = context.getContentResolver();
        InputStream imageInputStream;
        try {
            // 画像を開いてbitmapに変換（はじめに画像サイズを調べる）
            imageInputStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns
            // no bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageInputStream, null, options);
            assert imageInputStream != null;
            imageInputStream.close();

            // 次に必要なサイズで画像を取得
            imageInputStream = contentResolver.openInputStream(uri);
            // Both sides must exceed 2048. For example, 4000×3000 decodes at 2000×1500, while
            // 3000×2000 decodes at full size because its height is not above 2048.
            if (options.outWidth > 2048 && options.outHeight > 2048) {
                options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmapImage = BitmapFactory.decodeStream(imageInputStream, null, options);
            } else {
                bitmapImage = BitmapFactory.decodeStream(imageInputStream, null, null);
            }

            imageInputStream.close();
        } catch (Exception e) {
            // Any open or decode failure gives null, which setImageView turns into a null return.
            return null;
        }

        return bitmapImage;
    }

    /**
     * 画像の回転方向を決定する
     */
    private static int decideImageOrientation(Context context, Uri uri, String mimeType, Intent intent) {
        // Returns 0, 90, 180 or 270 degrees for loadImage; 0 also covers every lookup failure.
        int orientation = 0;
        Cursor cursor = null;

        // jpegの場合は、MediaStoreのorientationを使用する
        if (mimeType != null && mimeType.equals("image/jpeg")) {
            cursor = MediaStore.Images.Media.query(context.getContentResolver(), uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The ORIENTATION column already holds degrees, so it is returned without
                        // mapping; an empty cursor leaves 0.
                        return cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            try {
                // KitKat以降はDocument IDで画像を探す
                if (Build.VERSION.SDK_INT >= 19) {
                    String docId = DocumentsContract.getDocumentId(intent.getData());
                    String selection = "_id=?";
                    // The part after ':' of the document ID is used as the MediaStore _id; for
                    // example "image:42" queries _id 42. An ID without ':' throws and gives 0.
                    String[] selectionArgs = new String[]{docId.split(":")[1]};

                    cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.ImageColumns.DATA},
                            selection, selectionArgs, null);

                    // The DATA column gives a file path, which ExifInterface needs in this form.
                    if (cursor.moveToFirst()) {
                        File file = new File(cursor.getString(0));
                        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                        String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        // A missing orientation tag makes parseInt throw, which the catch turns
                        // into 0.
                        int orientationInt = Integer.parseInt(orientationStr);
                        if (orientationInt == ExifInterface.ORIENTATION_ROTATE_90) {
                            orientation = 90;
                        } else if (orientationInt == ExifInterface.ORIENTATION_ROTATE_180) {
                            orientation = 180;
                        } else if (orientationInt == ExifInterface.ORIENTATION_ROTATE_270) {
                            orientation = 270;
                        }
                    }

                    cursor.close();
                } else {
                    // Before API 19 the picked URI is queried directly for its file path.
                    cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cursor.moveToFirst()) {
                        String filePath = cursor.getString(0);
                        ExifInterface exif = new ExifInterface(filePath);
                        String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        int orientationInt = Integer.parseInt(orientationStr);
                        if (orientationInt == ExifInterface.ORIENTATION_ROTATE_90) {
                            orientation = 90;
                        } else if (orientationInt == ExifInterface.ORIENTATION_ROTATE_180) {
                            orientation = 180;
                        } else if (orientationInt == ExifInterface.ORIENTATION_ROTATE_270) {
                            orientation = 270;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null cursor, counts as unrotated.
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return orientation;
    }

    /**
     * Account画像をローカルに保存します
     *
     * @param bitmap 保存させるbitmap
     */
    public static File saveAccountImageToLocalArea(Context context, Bitmap bitmap, String fileName) throws Exception {
        // MODE_PRIVATE overwrites an existing file of the same name, and try-with-resources closes
        // the stream even when compress throws.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);) {
            // Works on a mutable ARGB_8888 copy and recycles only that copy, so the caller's
            // bitmap stays valid.
            Bitmap targetBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // Gives the File in the app's files directory that openFileOutput just wrote.
                File outputfile = context.getFileStreamPath(fileName);
                return outputfile;
            } finally {
                targetBitmap.recycle();
            }
        }
    }

    /**
     * Saves whatever the ImageView currently shows into the shared "account_image" file. The cast
     * runs outside the try, so a drawable that is not a BitmapDrawable throws to the caller
     * instead of returning null.
     */
    public static File getImageFile(Context context, ImageView imageView) {

        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        File outputFile = null;
        try {
            outputFile = saveAccountImageToLocalArea(context, bitmap, "account_image");
            if (outputFile != null) {
                return outputFile;
            }
        } catch (Exception e) {
            // A save failure gives null.
            return null;
        }

        return outputFile;
    }
}
