/*
 * Stand-in for a camera app, another app on the device, which Robolectric lacks. It answers
 * ACTION_IMAGE_CAPTURE and ACTION_VIDEO_CAPTURE: it writes what its user shot into the capture's
 * EXTRA_OUTPUT uri and answers RESULT_OK, or answers RESULT_CANCELED.
 */
package jp.galdalor.places.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class CameraApp {
    private static final ComponentName ACTIVITY = new ComponentName("camera.app", "camera.app.Capture");
    private static final List<String> ACTIONS = List.of(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);

    private CameraApp() {}

    /** Installs the camera app, so that both capture actions resolve to it. */
    public static void install() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(ACTIVITY);
        for (String action : ACTIONS) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(ACTIVITY, filter);
        }
    }

    /**
     * Answers the capture that the activity launched, if any, and says whether there was one: writes
     * shot (nothing when it is empty) and answers RESULT_OK, or answers RESULT_CANCELED if shot is null.
     */
    public static boolean answer(Activity activity, byte[] shot) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult capture;
        do {
            capture = shadow.getNextStartedActivityForResult();
            if (capture == null) return false;
        } while (!ACTIONS.contains(capture.intent.getAction()));
        // An empty shot writes nothing to EXTRA_OUTPUT yet still answers RESULT_OK, leaving the
        // target empty, which the plugin test's "Empty capture" case relies on.
        if (shot != null && shot.length > 0) {
            try (OutputStream out = activity.getContentResolver()
                    .openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(shot);
            }
        }
        shadow.receiveResult(capture.intent, shot == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent());
        return true;
    }
}
