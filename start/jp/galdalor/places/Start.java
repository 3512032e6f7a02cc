/*
 * Shared harness for the tests, plus a runnable entry point. launch builds a fresh MainActivity,
 * post hands a JSON message to the web view's androidBridge interface, idle drains the bridge's
 * handler thread and then the main looper, and reply parses the last fromNative script the bridge
 * evaluated. call chains these with CameraApp so that a launched capture is answered before the
 * reply is read, and start repeats call over the START_CALLS lines, carrying each reply's filePath
 * forward.
 */
package jp.galdalor.places;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import jp.galdalor.places.stubs.CameraApp;
import jp.galdalor.places.stubs.VideoDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.TempDirectory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * The start (start.sh): launches MainActivity under Robolectric, the app's host here, and plays the
 * web page's part. START_CALLS holds one argument a line, PLUGIN METHOD OPTIONS-JSON a call, each
 * posted as the page's bridge message; the reply is printed. "$filePath" in options is the last
 * reply's filePath. The user has granted CAMERA; "--camera=TEXT" has the camera app write TEXT into
 * each capture, "--camera-cancel" (the default) has it cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A device keeps the app's files after it stops; Robolectric would delete them.
        ReflectionHelpers.<Set<?>>getStaticField(TempDirectory.class, "tempDirectoriesToDelete")
            .remove(RuntimeEnvironment.getTempDirectory());
        MainActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraApp.install();
        byte[] shot = null;
        String filePath = "";
        String[] args = System.getenv("START_CALLS").split("\n");
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--camera")) {
                // substring(9) drops "--camera="; any other --camera flag, such as
                // --camera-cancel, sets shot to null so captures cancel.
                shot = args[i].startsWith("--camera=") ? args[i].substring(9).getBytes(StandardCharsets.UTF_8) : null;
                continue;
            }
            // Each call takes three lines, so i moves past the options here; an incomplete
            // trailing call throws ArrayIndexOutOfBoundsException.
            String plugin = args[i], method = args[++i], options = args[++i].replace("$filePath", filePath);
            // Frames must be registered before the call, since the thumbnail reads them while the
            // call runs.
            if (method.equals("videoThumbnail")) VideoDecoder.decode(new JSONObject(options).optString("filePath"));
            JSONObject reply = call(activity, plugin, method, options, shot);
            JSONObject data = reply == null ? null : reply.optJSONObject("data");
            if (data != null && data.has("filePath")) filePath = data.getString("filePath");
            // The replace undoes JSON's escaped slashes so that printed paths read plainly.
            System.out.println(plugin + "." + method + " " + (reply == null ? "gave no reply"
                : reply.getBoolean("success") ? String.valueOf(data).replace("\\/", "/")
                : "rejected: " + error(reply)));
        }
    }

    /** Starts the app as its launcher does. */
    static MainActivity launch() {
        // FileProvider caches its roots statically, past each Robolectric run and its data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup carries the activity through create, start and resume, so the bridge exists once
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts a call as the page does and returns the bridge's reply, or null if there is none yet.
     * A capture that the call launches is answered by the camera app with shot (see CameraApp).
     */
    static JSONObject call(MainActivity activity, String plugin, String method, String options, byte[] shot) throws Exception {
        String id = post(activity, plugin, method, options);
        // answer is true only when a capture was waiting, so a plain call skips the second idle.
        if (CameraApp.answer(activity, shot)) idle(activity);
        return reply(activity, id);
    }

    /** Posts a call as the page does, runs it, and returns its callbackId. */
    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        // A fresh id per call lets reply ignore an answer to an earlier call.
        String id = String.valueOf(System.nanoTime());
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).put("type", "message").toString());
        idle(activity);
        return id;
    }

    /** Runs what the plugins' thread, then the main thread, have queued. */
    static void idle(MainActivity activity) {
        // handlerThread is private in Bridge, so it is read by reflection.
        shadowOf(ReflectionHelpers.<HandlerThread>getField(activity.getBridge(), "handlerThread").getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bridge's last reply to the page, if it answers callbackId id, else null. */
    static JSONObject reply(MainActivity activity, String id) throws Exception {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
        // Only the last evaluated script counts, so any later script hides an earlier reply; the
        // JSON is taken from the first '(' up to the final character.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        // A reply to another callbackId gives null, as no reply does.
        return id.equals(reply.getString("callbackId")) ? reply : null;
    }

    /** The message of a rejection. */
    static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }
}
