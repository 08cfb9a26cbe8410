package org.belrito.iris.crop;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

/**
 * Starts the camera or the gallery for a result on behalf of a fragment. The picked image comes
 * back in the fragment's onActivityResult with {@link #REQUEST_CAMERA} (a thumbnail Bitmap in the
 * "data" extra) or {@link #REQUEST_GALLERY} (the image Uri in getData()).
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
}
