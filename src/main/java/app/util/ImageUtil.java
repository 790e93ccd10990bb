/*
 * Starts the gallery picker, the camera and a crop activity from either an Activity or a Fragment.
 * Each overload pair uses one private intent builder and a fixed request code, so the caller's
 * onActivityResult can tell the three results apart. Capture and crop write their image to the
 * given output file through EXTRA_OUTPUT instead of returning it. Two more helpers work on images
 * already on disk: rotateBitmap reads the EXIF orientation to turn a decoded bitmap upright, and
 * compressImage samples, scales and re-encodes an image into a JPEG byte array within size limits.
 */
package app.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Picking, capturing and cropping images. Results come back to the caller's onActivityResult with
 * the request codes below.
 */
public class ImageUtil {

    /**
     * The three codes differ so that one onActivityResult can branch on them. A caller's own
     * request codes must not reuse these values.
     */
    public static final int REQUEST_PICK = 10000;
    public static final int REQUEST_CAPTURE = 10001;
    public static final int REQUEST_CROP = 10002;

    public static void pickImage(Activity activity) {
        activity.startActivityForResult(pickIntent(), REQUEST_PICK);
    }

    /**
     * The Fragment overloads deliver the result to the fragment's onActivityResult, not the host
     * activity's.
     */
    public static void pickImage(Fragment fragment) {
        fragment.startActivityForResult(pickIntent(), REQUEST_PICK);
    }

    public static void captureImage(Activity activity, File output) {
        activity.startActivityForResult(captureIntent(output), REQUEST_CAPTURE);
    }

    public static void captureImage(Fragment fragment, File output) {
        fragment.startActivityForResult(captureIntent(output), REQUEST_CAPTURE);
    }

    public static void cropImage(Activity activity, Uri source, File output) {
        activity.startActivityForResult(cropIntent(source, output), REQUEST_CROP);
    }

    public static void cropImage(Fragment fragment, Uri source, File output) {
        fragment.startActivityForResult(cropIntent(source, output), REQUEST_CROP);
    }

    /** Turns the bitmap upright according to the EXIF orientation of the file at path. */
    public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        // A null bitmap, such as the result of a failed decode, is passed straight through.
        if (bitmap == null) {
            return null;
        }
        int degrees;
        try {
            // A missing orientation tag reads as ORIENTATION_NORMAL. That value, and the flipped
            // or transposed values, fall to default and return the bitmap unchanged.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            // If the file or its EXIF data cannot be read, the bitmap is returned as it was
            // instead of failing.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps the sides, so a 4000x3000 bitmap comes back as 3000x4000,
        // and filtering smooths the result. A new bitmap is returned and the input is not recycled
        // here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the image at path scaled so its longer side is at most maxSide pixels, and encodes it
     * as JPEG, lowering the quality until it fits in maxBytes (or the quality reaches 10).
     */
    public static byte[] compressImage(String path, int maxSide, int maxBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // The sample size doubles while one more halving would still reach maxSide. For a
        // 4000-pixel side and maxSide 1000, sizes 2 (2000) and 4 (1000) pass and 8 (500) fails, so
        // inSampleSize ends at 4. maxSide must be positive.
        while (longer / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // The file could not be decoded, so an empty array is returned rather than null.
            return new byte[0];
        }
        // Sampling works only in powers of two, so this exact scale finishes the resize. For
        // example, a 1500x1000 decode with maxSide 1000 gives a scale of 0.667 and a 1000x667
        // bitmap.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            // Math.max(1, ...) stops a very thin image from getting a zero side, which
            // createScaledBitmap would reject.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps through 90, 80 and so on down to 10, so there are at most nine encodes.
        // reset discards the previous attempt, so only the last encoding is returned.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    }

    private static Intent captureIntent(File output) {
        // Uri.fromFile gives a file URI for the camera app to write into.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
    }

    private static Intent cropIntent(Uri source, File output) {
        // This is an implicit intent for the crop action. The read-permission flag lets the
        // handler open the source, and return-data false asks for the image in the output file
        // instead of the result extras.
        return new Intent("com.android.camera.action.CROP")
                .setDataAndType(source, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra("return-data", false)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
    }
}
