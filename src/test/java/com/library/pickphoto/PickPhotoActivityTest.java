/*
 * Runs PickPhotoActivity through its camera and gallery paths, answering by hand each activity it
 * starts for a result. It collects what the static listener hears. Saving and cropping finish off
 * the main thread, so results are awaited by idling the main looper in a loop. Each path is
 * expected to give one outcome per activity and to finish the activity. The circle helper is
 * checked on real pixels.
 */
package com.library.pickphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoActivityTest {

    private final List<String> outcomes = new ArrayList<String>();

    @Before
    public void listen() {
        // The listener is a static field, so each test installs a fresh one. It records paths as
        // given and failures with a fail prefix.
        PickPhotoActivity.iPickPhotoListener = new IPickPhotoResult() {
            @Override
            public void onPickPhotoSuccess(String filePath) {
                outcomes.add(filePath);
            }

            @Override
            public void onPickPhotoFail(String message) {
                outcomes.add("fail: " + message);
            }
        };
    }

    @Test
    public void cameraPhotoIsCroppedSavedAndReturned() throws Exception {
        ComponentName cropTool = new ComponentName("crop.tool", "crop.tool.CropActivity");
        // Registers an activity that answers the CROP action for image types, so the activity
        // finds a crop tool to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cropTool);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cropTool, filter);

        PickPhotoActivity activity = start(true, MediaStore.ACTION_IMAGE_CAPTURE);
        final ShadowActivity shadow = shadowOf(activity);
        // Answers the camera request with a 40 by 40 bitmap in the data extra.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", square(Color.BLUE)));
        // The crop starts only after the camera picture is written, so this waits for it. Its data
        // points at that non-empty file.
        Intent crop = await(() -> shadow.getNextStartedActivityForResult()).intent;
        assertEquals(cropTool, crop.getComponent());
        assertTrue(new File(crop.getData().getPath()).length() > 0);

        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square(Color.GREEN)));
        // The cropped bitmap from the crop result is saved as a jpg, and its path is the only
        // outcome.
        String path = await(() -> outcomes.isEmpty() ? null : outcomes.get(0));
        assertTrue(path, path.endsWith(".jpg") && new File(path).length() > 0);
        assertEquals(1, outcomes.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryPhotoIsReadButNoCropToolFails() throws Exception {
        // A real PNG file, so the gallery path can read a picture from the returned file URI.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        square(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        PickPhotoActivity activity = start(false, Intent.ACTION_GET_CONTENT);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        await(() -> outcomes.isEmpty() ? null : outcomes);
        // This test registers no crop activity, so after reading the picture the activity reports
        // the missing crop tool.
        assertEquals(List.of("fail: doCropPhoto - Device has not Crop tool"), outcomes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOrMissingPictureIsOneFailure() {
        PickPhotoActivity camera = start(true, MediaStore.ACTION_IMAGE_CAPTURE);
        // RESULT_CANCELED with no data counts as a user cancel.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        PickPhotoActivity gallery = start(false, Intent.ACTION_GET_CONTENT);
        // RESULT_OK without a URI fails with uri = null rather than throwing.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());

        assertEquals(List.of("fail: onActivityResult - user cancel action!",
                "fail: onActivityResult:CODE_PICK_GALLERY_PHOTO - can not pick photo: uri = null"), outcomes);
        assertTrue(camera.isFinishing() && gallery.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleBitmapClearsTheCorners() {
        Bitmap circle = PickPhotoActivity.createCircleBipmap(square(Color.RED));
        // The corner of a 40 by 40 square lies outside the inscribed circle, so it is fully
        // transparent, while the centre keeps the red.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(Color.RED, circle.getPixel(20, 20));
    }

    private PickPhotoActivity start(boolean fromCamera, String expectedAction) {
        // Set before building because the activity chooses camera or gallery when it starts.
        PickPhotoActivity.getPhotoFromCamera = fromCamera;
        PickPhotoActivity activity = Robolectric.buildActivity(PickPhotoActivity.class).setup().get();
        // peek leaves the request queued, so tests can still take it with
        // getNextStartedActivityForResult.
        assertEquals(expectedAction, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        return activity;
    }

    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Runs the main looper until the background save has handed back what poll looks for. */
    private static <T> T await(Supplier<T> poll) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = poll.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came back");
    }
}
