/*
 * Exercises the RPlacesMedia plugin through the bridge: writeTempFile stores base64 data in the
 * cache dir, publishToGallery copies an app file into MediaStore, and videoThumbnail saves a video
 * frame as a JPEG in the cache. Calls go through Start.call with options built from name/value
 * pairs, and the reply's data or rejection message is compared. ShadowContentResolver records
 * MediaStore inserts and updates and supplies the stream a uri writes to;
 * ShadowMediaMetadataRetriever holds the frames a thumbnail reads.
 */
package jp.galdalor.places;

import static android.provider.MediaStore.MediaColumns.*;
import static jp.galdalor.places.Start.error;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import jp.galdalor.places.stubs.VideoDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RPlacesMediaPluginTest {
    private final MainActivity activity = Start.launch();
    private final File cache = activity.getCacheDir();

    /**
     * Options alternate name and value, so call("m", "a", 1) sends {"a":1}; an odd count throws on
     * the missing value.
     */
    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < options.length; i += 2) json.put((String) options[i], options[i + 1]);
        return Start.call(activity, "RPlacesMedia", method, json.toString(), null);
    }

    /**
     * Creates dir if needed; an empty text leaves an existing file of zero length.
     */
    private static File file(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    @Test
    public void writeTempFileWritesTheBytesUnderASafeName() throws Exception {
        // The slash and colon in the name each become an underscore, so the file lands as
        // a_b_c.jpg directly in the cache, not in a subfolder.
        File file = new File(call("writeTempFile", "base64", "aGVsbG8=", "fileName", "a/b:c.jpg").getJSONObject("data").getString("filePath"));
        assertEquals(new File(cache, "a_b_c.jpg"), file);
        assertEquals("hello", Files.readString(file.toPath()));
    }

    @Test
    public void writeTempFileRejectsMissingEmptyAndMalformedData() throws Exception {
        assertEquals("base64 required", error(call("writeTempFile", "fileName", "a")));
        // A blank string counts as empty data, while "a" is not valid base64 and fails inside the
        // write, with the decoder's message appended.
        assertEquals("Empty data", error(call("writeTempFile", "base64", " ")));
        assertEquals("Temp write failed: bad base-64", error(call("writeTempFile", "base64", "a")));
    }

    @Test
    public void publishToGalleryCopiesAnImageIntoPicturesMyPlaces() throws Exception {
        String src = file(cache, "a.jpg", "image").getPath();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first inserted image is expected at id 1 on the primary external volume; the stream
        // registered for that uri collects the bytes the plugin copies.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        resolver.registerOutputStream(uri, copied);

        assertEquals(new JSONObject().put("galleryUri", uri).put("filePath", src).put("mimeType", "image/jpeg").toString(),
            call("publishToGallery", "filePath", src).getJSONObject("data").toString());
        assertEquals("image", copied.toString());
        // IS_PENDING is 1 on insert and set to 0 by the later update, so the item stays hidden
        // from other apps until the copy is done.
        assertEquals("[a.jpg, image/jpeg, Pictures/MyPlaces, 1]", values(resolver.getInsertStatements().get(0).getContentValues()));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(IS_PENDING));
    }

    @Test
    public void publishToGalleryPutsVideoIntoMoviesMyPlacesUnderTheGivenName() throws Exception {
        // External Pictures is accepted as a source too, and the given mimeType and displayName
        // are used as passed.
        String src = file(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "v.mp4", "video").getPath();
        call("publishToGallery", "filePath", src, "mimeType", "video/mp4", "displayName", "trip.mp4");
        ShadowContentResolver.InsertStatement entered = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), entered.getUri());
        assertEquals("[trip.mp4, video/mp4, Movies/MyPlaces, 1]", values(entered.getContentValues()));
    }

    private static String values(ContentValues v) {
        return "[" + v.get(DISPLAY_NAME) + ", " + v.get(MIME_TYPE) + ", " + v.get(RELATIVE_PATH) + ", " + v.get(IS_PENDING) + "]";
    }

    @Test
    public void publishToGalleryRejectsMissingOutsideAndEmptySources() throws Exception {
        assertEquals("filePath required", error(call("publishToGallery")));
        // Files under filesDir, under a sibling dir whose path merely begins with the cache path,
        // and one reached by climbing out of cache with .. are all refused, so the check must
        // compare whole resolved directories rather than string prefixes.
        for (File outside : new File[] { file(activity.getFilesDir(), "a.jpg", "x"),
            file(new File(cache + "2"), "a.jpg", "x"), new File(cache, "../files/a.jpg") }) {
            assertEquals("Unsupported source location", error(call("publishToGallery", "filePath", outside.getPath())));
        }
        // A missing file and a zero-length one give the same rejection.
        for (File missing : new File[] { new File(cache, "none.jpg"), file(cache, "empty.jpg", "") }) {
            assertEquals("Source file missing", error(call("publishToGallery", "filePath", missing.getPath())));
        }
    }

    @Test
    public void videoThumbnailWritesAFrameAsJpeg() throws Exception {
        String video = file(cache, "v.mp4", "video").getPath();
        VideoDecoder.decode(video);
        JSONObject data = call("videoThumbnail", "filePath", video).getJSONObject("data");
        assertEquals("image/jpeg", data.getString("mimeType"));
        assertEquals(cache, new File(data.getString("filePath")).getParentFile());
        // 160 is the stub frame's width, so the JPEG keeps the frame's size.
        assertEquals(160, width(data));
    }

    @Test
    public void videoThumbnailTakesTheFrameAtHalfASecondElseAtZero() throws Exception {
        String video = new File(cache, "v.mp4").getPath();
        assertEquals("No video frame", error(call("videoThumbnail", "filePath", video)));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals(4, width(call("videoThumbnail", "filePath", video).getJSONObject("data")));
        // Once a frame exists at 500000 µs it is chosen over the one at 0, as the width changing
        // from 4 to 8 shows.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 500_000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(8, width(call("videoThumbnail", "filePath", video).getJSONObject("data")));
        assertEquals("filePath required", error(call("videoThumbnail")));
    }

    private static int width(JSONObject data) throws Exception {
        return BitmapFactory.decodeFile(data.getString("filePath")).getWidth();
    }
}
