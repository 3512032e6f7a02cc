/*
 * Stand-in for the device's video decoder, which Robolectric lacks (MediaMetadataRetriever finds no
 * frame in any file there). It gives an existing video file a plain grey frame at 0 s and 0.5 s.
 */
package jp.galdalor.places.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public final class VideoDecoder {
    private VideoDecoder() {}

    /** Makes the frames of the video at path readable, when the file holds anything. */
    public static void decode(String path) {
        if (new File(path).length() == 0) return;
        for (long timeUs : new long[] { 0, 500_000 }) {
            // Frames are always 160×90 grey, whatever the file holds, not the video's own picture.
            Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), timeUs, frame);
        }
    }
}
