/*
 * Drives the RPlacesCamera plugin through the bridge as the page would, with CameraApp as the
 * device's camera and Robolectric shadows for permission prompts and activity results. Each test
 * posts a call, answers what the plugin launched (a permission request or a capture intent),
 * drains the queued work with Start.idle, and reads the bridge's reply for that callbackId. A
 * success is a file under external Pictures; a missing camera app, a cancel, an empty capture and
 * a denied permission each end as a rejection.
 */
package jp.galdalor.places;

import static jp.galdalor.places.Start.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;

import jp.galdalor.places.stubs.CameraApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RPlacesCameraPluginTest {
    /**
     * JUnit makes a new instance per test, so each test gets a freshly launched activity.
     */
    private final MainActivity activity = Start.launch();

    @Test
    public void openCapturesAPhoto() throws Exception {
        assertCaptures("open", MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", "image/jpeg");
    }

    @Test
    public void openVideoCapturesAVideo() throws Exception {
        assertCaptures("openVideo", MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", "video/mp4");
    }

    /**
     * With CAMERA granted beforehand no prompt comes, so the next started activity is the capture
     * itself; it is peeked, not taken, so that CameraApp.answer can still find it.
     */
    private void assertCaptures(String method, String action, String ext, String mimeType) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraApp.install();
        String id = Start.post(activity, "RPlacesCamera", method, "{}");
        assertEquals(action, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        CameraApp.answer(activity, "shot".getBytes());
        // The reply only exists once the camera's result has been run.
        Start.idle(activity);

        JSONObject data = Start.reply(activity, id).getJSONObject("data");
        File file = new File(data.getString("filePath"));
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertEquals("shot", Files.readString(file.toPath()));
        assertEquals(mimeType, data.getString("mimeType"));
        assertEquals(file.getName(), data.getString("displayName"));
        assertTrue(file.getName().endsWith(ext));
    }

    @Test
    public void asksForCameraThenCapturesWhenGrantedAndRejectsWhenDenied() throws Exception {
        CameraApp.install();
        String denied = Start.post(activity, "RPlacesCamera", "open", "{}");
        // CAMERA is not granted yet, so the plugin's first launch is the prompt; denying it
        // rejects the call.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("Camera permission denied", error(Start.reply(activity, denied)));

        String granted = Start.post(activity, "RPlacesCamera", "open", "{}");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(CameraApp.answer(activity, "shot".getBytes()));
        Start.idle(activity);
        assertTrue(Start.reply(activity, granted).getBoolean("success"));
    }

    /** The user answers the system's permission prompt. */
    private void answerPermission(int result) {
        // Taken with get rather than peek, so the capture launched after the prompt comes next in
        // the queue.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, names);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        Start.idle(activity);
    }

    @Test
    public void rejectsWithoutCameraAppAndOnCancelledOrEmptyCaptures() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Before CameraApp.install no activity resolves the capture actions.
        assertEquals("No camera app on this device", error(capture(null)));
        CameraApp.install();
        // A null shot makes CameraApp answer RESULT_CANCELED; an empty array answers RESULT_OK but
        // writes nothing.
        assertEquals("Camera cancelled", error(capture(null)));
        assertEquals("Empty capture", error(capture(new byte[0])));
    }

    private JSONObject capture(byte[] shot) throws Exception {
        return Start.call(activity, "RPlacesCamera", "open", "{}", shot);
    }
}
