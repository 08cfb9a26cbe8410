package org.belrito.iris.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;

/**
 * Starts the camera or the gallery for a result on behalf of a fragment. The picked image comes
 * back in the fragment's onActivityResult with {@link #REQUEST_CAMERA} (a thumbnail Bitmap in the
 * "data" extra) or {@link #REQUEST_GALLERY} (the image Uri in getData()); BaseFragment hands it on.
 */
public class ImagePicker {

    public static final int REQUEST_CAMERA = 4001;
    public static final int REQUEST_GALLERY = 4002;

    private ImagePicker() {
    }

    public static void captureFromCamera(Fragment fragment) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void pickFromGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * The picked image of a result as a URI: the gallery's Uri, or the camera's thumbnail as a
     * data URI; null when the result is no picked image.
     */
    public static String getImageUri(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (requestCode == REQUEST_GALLERY) {
            return data.getData() != null ? data.getData().toString() : null;
        }
        Bitmap thumbnail = requestCode == REQUEST_CAMERA ? (Bitmap) data.getParcelableExtra("data") : null;
        if (thumbnail == null) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
