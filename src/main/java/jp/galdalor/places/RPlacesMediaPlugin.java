/*
 * Exposes a Capacitor plugin with three independent calls for media files in app storage.
 * publishToGallery copies a file from the app's cache or external Pictures directory into the
 * shared MediaStore image or video collection and returns the new content URI. writeTempFile
 * decodes Base64 data into a cache file with a sanitized name. videoThumbnail takes a frame from
 * about half a second into a video and saves it as a JPEG in the cache. Each call resolves with a
 * result or rejects with a message, and no state is kept between calls.
 */
package jp.galdalor.places;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "RPlacesMedia")
public class RPlacesMediaPlugin extends Plugin {

    @PluginMethod
    public void publishToGallery(PluginCall call) {
        String filePath = call.getString("filePath");
        // mimeType defaults to image/jpeg and selects the collection in publishFile; an empty
        // displayName is replaced below by the source file's name.
        String mimeType = call.getString("mimeType", "image/jpeg");
        String displayName = call.getString("displayName", "");

        if (filePath == null || filePath.isEmpty()) {
            call.reject("filePath required");
            return;
        }

        try {
            File src = new File(filePath);
            // Only files under the cache directory or the external Pictures directory may be
            // published.
            if (!isPublishableSource(src)) {
                call.reject("Unsupported source location");
                return;
            }
            // An empty source file is rejected the same way as a missing one.
            if (!src.exists() || src.length() == 0) {
                call.reject("Source file missing");
                return;
            }
            if (displayName == null || displayName.isEmpty()) {
                displayName = src.getName();
            }

            Uri saved = publishFile(src, mimeType, displayName);
            JSObject ret = new JSObject();
            ret.put("galleryUri", saved.toString());
            // The original path and MIME type are returned alongside the new gallery URI.
            ret.put("filePath", filePath);
            ret.put("mimeType", mimeType);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Gallery save failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void writeTempFile(PluginCall call) {
        String base64 = call.getString("base64");
        // The name defaults to media.dat, and any given name passes through sanitizeName before
        // use.
        String fileName = call.getString("fileName", "media.dat");
        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 required");
            return;
        }
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into a rejection.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length == 0) {
                call.reject("Empty data");
                return;
            }
            File dir = getContext().getCacheDir();
            if (!dir.exists()) dir.mkdirs();
            // A cache file with the same name is truncated and overwritten.
            File out = new File(dir, sanitizeName(fileName));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            JSObject ret = new JSObject();
            ret.put("filePath", out.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Temp write failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void videoThumbnail(PluginCall call) {
        String filePath = call.getString("filePath");
        if (filePath == null || filePath.isEmpty()) {
            call.reject("filePath required");
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // Asks for the sync frame closest to 500,000 microseconds, which is half a second in;
            // if that yields null, it falls back to the frame at time 0.
            Bitmap frame = retriever.getFrameAtTime(
                500_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            );
            if (frame == null) {
                frame = retriever.getFrameAtTime(0);
            }
            if (frame == null) {
                call.reject("No video frame");
                return;
            }
            // A millisecond timestamp keeps thumbnail names distinct across separate calls.
            File out = new File(getContext().getCacheDir(), "thumb_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 82, fos);
            }
            // The bitmap is recycled only after the JPEG is written and the stream closed.
            frame.recycle();
            JSObject ret = new JSObject();
            ret.put("filePath", out.getAbsolutePath());
            ret.put("mimeType", "image/jpeg");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Video thumbnail failed: " + e.getMessage(), e);
        } finally {
            // release is always attempted, and any failure it raises is swallowed so it does not
            // replace the call's resolve or reject.
            try {
                retriever.release();
            } catch (Exception ignored) {}
        }
    }

    private Uri publishFile(File src, String mimeType, String displayName) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        // Any MIME type starting with video/ goes to the video collection; all others, including
        // null, go to images.
        boolean isVideo = mimeType != null && mimeType.startsWith("video/");
        Uri collection;

        // From Android 10 the primary external volume is named explicitly; older releases use the
        // fixed EXTERNAL_CONTENT_URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = isVideo
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // On Android 10 and later the row is placed in Movies/MyPlaces or Pictures/MyPlaces and
        // marked pending, so other apps do not see it while bytes are still being copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String rel = isVideo
                ? Environment.DIRECTORY_MOVIES + "/MyPlaces"
                : Environment.DIRECTORY_PICTURES + "/MyPlaces";
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        // A null URI from insert becomes an IOException, which publishToGallery reports as a
        // gallery save failure.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore insert failed");
        }

        try (InputStream in = new FileInputStream(src);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("Cannot open gallery output");
            // Copies in 8192-byte chunks until read signals the end of the source.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A failed copy drops its pending row, which would otherwise stay hidden under the name.
            resolver.delete(uri, null, null);
            throw e;
        }

        // Clearing IS_PENDING makes the finished row visible to other apps; before Android 10 no
        // pending flag was set, so there is nothing to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        }
        return uri;
    }

    /**
     * Both paths are canonicalized, so .. segments and symlinks are resolved before the prefix
     * test. The roots are the cache directory and the external Pictures directory, where
     * writeTempFile, videoThumbnail and the camera plugin create files, and a null external
     * directory is skipped. The trailing separator keeps a sibling such as cache2 from matching
     * the cache prefix.
     */
    private boolean isPublishableSource(File file) throws IOException {
        String path = file.getCanonicalPath();
        File[] roots = {
            getContext().getCacheDir(),
            getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        };
        for (File root : roots) {
            if (root == null) continue;
            String base = root.getCanonicalPath() + File.separator;
            if (path.startsWith(base)) return true;
        }
        return false;
    }

    private String sanitizeName(String name) {
        if (name == null || name.isEmpty()) {
            return "media.dat";
        }
        // Each of backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe becomes an underscore, so a/b:c.mp4 becomes a_b_c.mp4.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
