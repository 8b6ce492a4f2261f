// Stand-in for the TV's media framework, on Robolectric's media shadows: each shadow reads the file or resource the app opens. A scene video file here is its frames alone (FRAME_BYTES each, no container) at FRAMES_PER_SECOND: one AVC track, a frame per decoder input buffer; music is the app's WAV resources, played for their length and looped.
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The three shadows are named in robolectric.properties. */
public final class TvMedia {

    static final int FRAME_BYTES = 16;
    static final int FRAMES_PER_SECOND = 30;

    private TvMedia() {
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            File file = new File(path);
            if (getTrackCount() == 0 && file.isFile()) {
                // Any readable file that the shadow finds no track in becomes one 1920x1080 AVC
                // track of its raw bytes, where the real extractor would need a media container.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SECOND);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES);
                try {
                    addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                super.setDataSource(path);
            }
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                    new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {

        @Implementation
        @Override
        protected void setDataSource(String path) {
            File file = new File(path);
            if (file.isFile()) {
                // A partial last frame counts as a whole one, so a 100-byte file is 7 frames and
                // 7*1000/30 = 233 ms.
                long frames = (file.length() + FRAME_BYTES - 1) / FRAME_BYTES;
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(frames * 1000 / FRAMES_PER_SECOND));
            }
            super.setDataSource(path);
        }
    }

    /** A raw resource ("android.resource://package/id", as MediaPlayer.create names it) plays for its WAV length. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            Uri uri = Uri.parse(path);
            if ("android.resource".equals(uri.getScheme())) {
                byte[] header = new byte[44];
                try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))) {
                    in.read(header);
                }
                ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // Only the fixed 44-byte header layout is read: the data size at 40 over the byte
                // rate at 28. So 176400 bytes at 88200 bytes/s give 2000 ms. The real player
                // parses the chunks instead.
                int length = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
                MediaInfo info = new MediaInfo(length, 0);
                // Robolectric's own end of a looping track schedules the next loop twice, doubling its events each
                // loop: here the end rewinds a looping track, and ends any other.
                info.events.clear();
                info.scheduleEventAtOffset(length, (player, shadow) -> {
                    if (player.isLooping()) {
                        ReflectionHelpers.setField(shadow, "startOffset", 0);
                        ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
                    } else {
                        shadow.doStop();
                        shadow.invokeCompletionListener();
                    }
                });
                addMediaInfo(DataSource.toDataSource(path), info);
            }
            super.setDataSource(path);
        }
    }
}
