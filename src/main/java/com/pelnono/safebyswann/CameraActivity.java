/*
 * Prepares camera photos and other stored pictures for handing on as PNG data URIs. createPhotoUri
 * makes an empty file in the public Pictures folder and keeps its path and Uri in static fields,
 * which getPhotoUri, getPhotoPath and buildPhotoDataUri read back later. loadImageBase64 decodes a
 * picture at a reduced sample size, crops it to a centred square, turns it by its EXIF
 * orientation, shrinks it with scaleBitmap and encodes it with encodeBase64Png. All state is
 * static, and maxDimension bounds both the sampling and the scaling steps.
 */
package com.pelnono.safebyswann;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CameraActivity {
    static final String LOG_TAG = "icontrol";
    /**
     * Set by createPhotoUri before anything there can fail, so after a failed call it may hold the
     * new path while photoUri keeps its earlier value.
     */
    static String photoPath = null;
    static Uri photoUri = null;
    static final String PHOTO_FILE_NAME = "tempicontrolphoto.jpg";
    /**
     * Longest side, in pixels, that scaleBitmap allows and the size loadImageBase64 samples down
     * towards; every caller shares it.
     */
    static int maxDimension = 640;

    public static void setMaxDimension(int max) {
        maxDimension = max;
    }

    @SuppressWarnings("deprecation")
    public static Uri createPhotoUri() {
        // Determine Uri of camera image to save.
        try {
            // Any earlier file of the same name is deleted and a new empty one created, so each
            // call starts from a blank file. Any exception on the way, including the one thrown
            // when the folder can't be made, is logged and yields null.
            photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + PHOTO_FILE_NAME;
            File f = new File(photoPath);
            File dir = f.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Couldn't create dir: " + dir);
            }
            if (f.exists()) {
                Log.i(LOG_TAG, "Removing previous photo " + photoPath);
                f.delete();
            }
            if (!f.createNewFile()) {
                Log.i(LOG_TAG, "Failed to create file " + photoPath + " for storing photo");
                return null;
            }
            photoUri = Uri.fromFile(f);
            if (null == photoUri) {
                f.delete();
                return null;
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Failed to create file " + photoPath + " for storing photo");
            return null;
        }
        return photoUri;
    }

    /**
     * Shrinks b so that both sides fit within maxDimension, keeping the aspect ratio by using the
     * smaller of the two factors. For 1920x1080 and a limit of 640, the factors are about 0.593
     * and 0.333, giving 640x360. A bitmap that already fits comes back as the same object, which
     * callers test for before recycling.
     */
    public static Bitmap scaleBitmap(Bitmap b) {

        int originalHeight = b.getHeight();
        int originalWidth  = b.getWidth();

            if (originalHeight > maxDimension || originalWidth > maxDimension) {

            int scaledHeight = 0;
            int scaledWidth = 0;

            float hfactor = maxDimension / (float) originalHeight;
            float wfactor = maxDimension / (float) originalWidth;
            float scaleFactor = (hfactor < wfactor) ? hfactor : wfactor;
            scaledWidth = (int) (originalWidth * scaleFactor);
            scaledHeight = (int) ((originalHeight) * scaleFactor);
            Log.i(LOG_TAG, "Scaling image from width " + originalWidth + ", height " + originalHeight + " to width " +scaledWidth+ " height " + scaledHeight );

            return Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, false);
        } else {
            return b;
        }
    }

    static final Uri getPhotoUri() {
        return photoUri;
    }

    static final String getPhotoPath() {
        return photoPath;
    }

    static final String encodeBase64Png(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; NO_WRAP keeps the Base64
            // text free of line breaks so it can sit inside a data URI.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }
    }


    /**
     * Maps the EXIF orientation tag to the degrees the picture must be turned. An unreadable file,
     * a missing tag and the mirrored orientations all give 0.
     */
    public static int getExifRotation(String path){
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ei == null) return 0;
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        if (orientation == -1) {
            return 0;
        }

        switch(orientation) {
        case ExifInterface.ORIENTATION_NORMAL:
            return 0;
        case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
            return 0;
        }
    }


	private static String loadImageBase64(String path) {
        if (path == null) {
            return null;
        } else {
            // Compute the bitmap size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int rotation = getExifRotation(path);

            // Pick a power-of-two sample size that keeps the decoded
            // image no smaller than maxDimension.
            int scale = 1;
            if (options.outHeight > maxDimension || options.outWidth > maxDimension) {
                final int halfHeight = options.outHeight / 2;
                final int halfWidth  = options.outWidth / 2;
                // Doubling stops once either half side would fall to maxDimension or below. For
                // 4000x3000 and a limit of 640, the halves are 2000 and 1500, scale goes 1, 2, 4,
                // then 500 is not above 640, so the decode yields 1000x750.
                while ((halfHeight / scale) > maxDimension && (halfWidth / scale) > maxDimension) {
                    scale *= 2;
                }
            }
            Log.d(LOG_TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
            options.inJustDecodeBounds  = false;
            options.inSampleSize        = scale;

            Bitmap bm = BitmapFactory.decodeFile(path, options);
            if (bm == null) return null;

            // After the full decode the options hold the sampled size, so the crop works in
            // decoded pixels.
            int bWidth = options.outWidth;
            int bHeight = options.outHeight;
            int bSize;
            int startWidth = 0;
            int startHeight = 0;

            // Then crop as square.
            if (bWidth > bHeight) {
                // The longer side is trimmed equally at both ends; for 1000x750 this gives a 750
                // square starting 125 pixels in.
                startWidth = (bWidth - bHeight) / 2;
                bWidth = bSize = bHeight;
            } else {
                startHeight = (bHeight - bWidth)/ 2;
                bHeight = bSize = bWidth;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // Crop and EXIF rotation happen in one copy. createBitmap can return its source
            // unchanged, so bm is recycled only when a new bitmap came back.
            Bitmap cropped = Bitmap.createBitmap(bm, startWidth, startHeight, bSize, bSize, matrix, true);
            if (cropped != bm) {
                bm.recycle();
            }
            Bitmap scaled = scaleBitmap(cropped);
            if (scaled != cropped) {
                cropped.recycle();
            }
            String res = encodeBase64Png(scaled);
            scaled.recycle();
            return res;
        }
    }

    static final String buildDataUri(String path, Uri uri, ContentResolver resolver) {
        String encoded = loadImageBase64(path);
        // The picture is encoded as PNG whatever its source's type. Returns null when path is null or
        // holds no picture.
        return (encoded == null) ? null:"data:image/png;base64," + encoded;
    }

    /**
     * Encodes the file at the path createPhotoUri last set; null when no path was set or the file
     * holds no picture.
     */
    static final String buildPhotoDataUri(Uri uri) {
        String encoded = loadImageBase64(photoPath);
        return (encoded == null) ? null:new String("data:image/png;base64,").concat(encoded);
    }

}
