/*
 * Exposes a Capacitor plugin that captures a photo or video through an external camera app and
 * returns the saved file's path. open and openVideo first set the shared pendingAction and
 * pendingExt fields. They then either launch at once or wait for the permission callback, which
 * reads those same fields. launchCamera creates an empty file, shares its FileProvider URI with
 * each matching camera app and starts the activity. cameraResult then checks that file and
 * resolves with its path, MIME type and name. Because outputFile and outputUri are plugin fields,
 * a later launch replaces them.
 */
package jp.galdalor.places;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(
    name = "RPlacesCamera",
    permissions = {
        @Permission(alias = RPlacesCameraPlugin.CAMERA, strings = { android.Manifest.permission.CAMERA })
    }
)
public class RPlacesCameraPlugin extends Plugin {

    // Alias linking the manifest CAMERA permission to the annotation and to the permission state
    // lookups below.
    static final String CAMERA = "camera";

    // Action and extension for the next launch; they are kept in fields because permissionCallback
    // receives only the call.
    private String pendingAction = MediaStore.ACTION_IMAGE_CAPTURE;
    private String pendingExt = ".jpg";
    // File and content URI handed to the camera app; cameraResult reads outputFile to check and
    // report the capture.
    private Uri outputUri;
    private File outputFile;

    @PluginMethod
    public void open(PluginCall call) {
        pendingAction = MediaStore.ACTION_IMAGE_CAPTURE;
        pendingExt = ".jpg";
        if (!ensureCameraPermission(call)) return;
        launchCamera(call);
    }

    @PluginMethod
    public void openVideo(PluginCall call) {
        pendingAction = MediaStore.ACTION_VIDEO_CAPTURE;
        pendingExt = ".mp4";
        if (!ensureCameraPermission(call)) return;
        launchCamera(call);
    }

    // Returns true when launching can go ahead now, either because the CAMERA alias is not
    // declared or because it is already granted; otherwise it requests it, routes the call to
    // permissionCallback and returns false so the caller stops.
    private boolean ensureCameraPermission(PluginCall call) {
        if (!isPermissionDeclared(CAMERA)) return true;
        if (getPermissionState(CAMERA) == PermissionState.GRANTED) return true;
        requestPermissionForAlias(CAMERA, call, "permissionCallback");
        return false;
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // A refusal after the prompt rejects the call instead of launching.
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            call.reject("Camera permission denied");
            return;
        }
        launchCamera(call);
    }

    private void launchCamera(PluginCall call) {
        try {
            Intent intent = new Intent(pendingAction);
            List<ResolveInfo> cams = queryIntentActivities(intent);
            // Only activities matching the default category count; with none, the call is rejected
            // before any file is created.
            if (cams.isEmpty()) {
                call.reject("No camera app on this device");
                return;
            }

            outputFile = createMediaFile(pendingExt);
            // The authority is the package name plus .fileprovider and must match a declared
            // provider; otherwise getUriForFile throws and the catch below rejects the call.
            String auth = getContext().getPackageName() + ".fileprovider";
            outputUri = FileProvider.getUriForFile(getActivity(), auth, outputFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Besides the intent flags, read and write access is granted explicitly to every
            // resolved camera package, so whichever one handles the intent can write the file.
            for (ResolveInfo cam : cams) {
                if (cam.activityInfo != null && cam.activityInfo.packageName != null) {
                    getContext().grantUriPermission(
                        cam.activityInfo.packageName,
                        outputUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
            }

            // The result comes back to cameraResult together with this same call.
            startActivityForResult(call, intent, "cameraResult");
        } catch (Exception e) {
            call.reject("Camera launch failed: " + e.getMessage(), e);
        }
    }

    @ActivityCallback
    private void cameraResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        try {
            if (result.getResultCode() != Activity.RESULT_OK) {
                // A cancelled or failed capture deletes the empty placeholder file made at launch.
                if (outputFile != null) outputFile.delete();
                call.reject("Camera cancelled");
                return;
            }
            // Even with RESULT_OK, a missing or zero-length file counts as no capture, since
            // createTempFile left it empty and length 0 means nothing was written.
            if (outputFile == null || !outputFile.exists() || outputFile.length() == 0) {
                if (outputFile != null) outputFile.delete();
                call.reject("Empty capture");
                return;
            }

            JSObject ret = new JSObject();
            ret.put("filePath", outputFile.getAbsolutePath());
            // The MIME type follows the extension chosen at launch: .mp4 gives video/mp4, and
            // anything else gives image/jpeg.
            ret.put("mimeType", outputFile.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
            ret.put("displayName", outputFile.getName());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Camera result failed: " + e.getMessage(), e);
        }
    }

    private List<ResolveInfo> queryIntentActivities(Intent intent) {
        PackageManager pm = getContext().getPackageManager();
        // Android 13 and later take the flags wrapped in ResolveInfoFlags; older releases take the
        // plain int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)
            );
        }
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    private File createMediaFile(String ext) throws IOException {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The app-specific external Pictures directory is used, with internal cache as the
        // fallback when external storage returns null.
        File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getActivity().getCacheDir();
        }
        if (!dir.exists()) dir.mkdirs();
        // createTempFile inserts a random part between prefix and extension and creates the file
        // empty, so two captures in the same second still get distinct names.
        return File.createTempFile("JPEG_" + stamp + "_", ext, dir);
    }
}
