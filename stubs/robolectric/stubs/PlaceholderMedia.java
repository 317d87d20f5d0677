/*
 * Stand-in for the phone's media framework (MediaExtractor, MediaMuxer, MediaMetadataRetriever),
 * as Robolectric shadows named in robolectric.properties; Robolectric's own media shadows keep one
 * selected track, a sample time of 0 and a seekTo that does nothing, so the imports can't run on
 * them. They read and write one plain placeholder media format instead of MP4, a text file:
 *
 *   PLACEHOLDER-MEDIA
 *   track video/avc 640 360          one line a track, in index order: MIME type (width height)
 *   track audio/mp4a-latm
 *   sample 0 0 1 VVVVVVVV            one line a sample, in file order: track, time in microseconds,
 *   sample 1 0 1 AAAAAAAA            flags (1 = sync sample), data (ASCII without spaces)
 *
 * MediaExtractor reads such a file from a local path, or fetches it itself from an http(s) URL with
 * the given headers; MediaMuxer writes one, its samples in the order they were written; and
 * MediaMetadataRetriever tells from one whether it has video and audio, and the video's size.
 */
package stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class PlaceholderMedia {
    private static final String MAGIC = "PLACEHOLDER-MEDIA";

    /** One sample: its track, time, flags and data. */
    public static class Sample {
        public final int track;
        public final long timeUs;
        public final int flags;
        public final byte[] data;

        Sample(int track, long timeUs, int flags, byte[] data) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    public final List<MediaFormat> tracks = new ArrayList<>();
    public final List<Sample> samples = new ArrayList<>();

    public static PlaceholderMedia parse(byte[] bytes) throws IOException {
        String[] lines = new String(bytes, StandardCharsets.US_ASCII).split("\n");
        if (!lines[0].trim().equals(MAGIC)) throw new IOException("not a placeholder media file");
        PlaceholderMedia media = new PlaceholderMedia();
        for (String line : lines) {
            String[] f = line.trim().split(" ");
            if (f[0].equals("track")) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, f[1]);
                if (f.length > 3) {
                    format.setInteger(MediaFormat.KEY_WIDTH, Integer.parseInt(f[2]));
                    format.setInteger(MediaFormat.KEY_HEIGHT, Integer.parseInt(f[3]));
                }
                media.tracks.add(format);
            } else if (f[0].equals("sample")) {
                media.samples.add(new Sample(Integer.parseInt(f[1]), Long.parseLong(f[2]), Integer.parseInt(f[3]),
                        f[4].getBytes(StandardCharsets.US_ASCII)));
            }
        }
        return media;
    }

    public static PlaceholderMedia read(File file) throws IOException {
        return parse(Files.readAllBytes(file.toPath()));
    }

    public byte[] write() {
        StringBuilder out = new StringBuilder(MAGIC).append('\n');
        for (MediaFormat format : tracks) {
            out.append("track ").append(format.getString(MediaFormat.KEY_MIME));
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                out.append(' ').append(format.getInteger(MediaFormat.KEY_WIDTH))
                        .append(' ').append(format.getInteger(MediaFormat.KEY_HEIGHT));
            }
            out.append('\n');
        }
        for (Sample s : samples) {
            out.append("sample ").append(s.track).append(' ').append(s.timeUs).append(' ').append(s.flags)
                    .append(' ').append(new String(s.data, StandardCharsets.US_ASCII)).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private MediaFormat first(String prefix) {
        for (MediaFormat format : tracks) {
            if (format.getString(MediaFormat.KEY_MIME).startsWith(prefix)) return format;
        }
        return null;
    }

    @Implements(MediaExtractor.class)
    public static class ShadowExtractor {
        private PlaceholderMedia media;
        private final Set<Integer> selected = new HashSet<>();
        private int position;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void setDataSource(String path) throws IOException {
            // Reads only a local file here; Android's MediaExtractor also takes an http(s) URL in
            // this overload.
            media = read(new File(path));
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException {
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                setDataSource(path);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            try {
                if (headers != null) headers.forEach(connection::setRequestProperty);
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream input = connection.getInputStream()) {
                    media = parse(input.readAllBytes());
                }
            } finally {
                connection.disconnect();
            }
        }

        @Implementation
        protected int getTrackCount() {
            return media.tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // Returns the stored MediaFormat itself, so a caller's changes stick to the track;
            // Android builds a new MediaFormat on each call.
            return media.tracks.get(index);
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            position = next(0);
        }

        private int next(int from) {
            while (from < media.samples.size() && !selected.contains(media.samples.get(from).track)) from++;
            return from;
        }

        private Sample current() {
            return position < media.samples.size() ? media.samples.get(position) : null;
        }

        /**
         * The mode is ignored, so every seek acts as SEEK_TO_PREVIOUS_SYNC; Android also honours
         * SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC.
         */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Each selected track goes back to its last sync sample at or before timeUs (its first
            // sample if none); reading resumes at the earliest of those.
            int target = media.samples.size();
            for (int track : selected) {
                int found = -1;
                for (int i = 0; i < media.samples.size(); i++) {
                    Sample s = media.samples.get(i);
                    if (s.track != track) continue;
                    if (found < 0 || s.timeUs <= timeUs && (s.flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) found = i;
                    if (s.timeUs > timeUs) break;
                }
                if (found >= 0) target = Math.min(target, found);
            }
            position = target;
        }

        @Implementation
        protected boolean advance() {
            position = next(position + 1);
            return current() != null;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            Sample s = current();
            if (s == null) return -1;
            buffer.position(offset);
            buffer.put(s.data);
            buffer.position(offset);
            buffer.limit(offset + s.data.length);
            return s.data.length;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            Sample s = current();
            return s == null ? -1 : s.track;
        }

        @Implementation
        protected long getSampleTime() {
            Sample s = current();
            return s == null ? -1 : s.timeUs;
        }

        @Implementation
        protected int getSampleFlags() {
            Sample s = current();
            return s == null ? -1 : s.flags;
        }

        @Implementation
        protected void release() {
            media = null;
        }
    }

    @Implements(MediaMuxer.class)
    public static class ShadowMuxer {
        private final PlaceholderMedia media = new PlaceholderMedia();
        private File output;
        private boolean started;

        @Implementation
        protected void __constructor__(String path, int format) {
            // Only the path is kept and nothing is created until stop, whereas Android's
            // MediaMuxer opens the output file here and throws IOException if it can't.
            output = new File(path);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            if (started) throw new IllegalStateException("addTrack after start");
            // The caller's MediaFormat object is kept, so later changes to it show up in the
            // written track line; Android takes the format in at addTrack.
            media.tracks.add(format);
            return media.tracks.size() - 1;
        }

        @Implementation
        protected void start() {
            started = true;
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // A bad track index throws IllegalStateException here; Android's MediaMuxer throws
            // IllegalArgumentException for it.
            if (!started || track < 0 || track >= media.tracks.size()) throw new IllegalStateException("bad sample");
            byte[] data = new byte[info.size];
            for (int i = 0; i < info.size; i++) data[i] = buffer.get(info.offset + i);
            media.samples.add(new Sample(track, info.presentationTimeUs, info.flags, data));
        }

        @Implementation
        protected void stop() throws IOException {
            if (!started) throw new IllegalStateException("stop before start");
            started = false;
            Files.write(output.toPath(), media.write());
        }

        /**
         * Does nothing, even after start; Android's release stops a started muxer first, so here
         * the samples are lost unless stop was called.
         */
        @Implementation
        protected void release() {
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetriever {
        private PlaceholderMedia media;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void setDataSource(String path) throws IOException {
            // A missing or unreadable file throws IOException here; Android's
            // MediaMetadataRetriever throws IllegalArgumentException.
            media = read(new File(path));
        }

        @Implementation
        protected String extractMetadata(int key) {
            MediaFormat video = media.first("video/");
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return video != null ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                    return media.first("audio/") != null ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return video != null && video.containsKey(MediaFormat.KEY_WIDTH) ? String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH)) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return video != null && video.containsKey(MediaFormat.KEY_HEIGHT) ? String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT)) : null;
                // Every other key, the duration among them, gives null here, where Android returns
                // the file's value.
                default:
                    return null;
            }
        }

        @Implementation
        protected void release() {
        }
    }
}
