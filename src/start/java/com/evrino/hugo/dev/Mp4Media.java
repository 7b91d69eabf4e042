package com.evrino.hugo.dev;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A plain media stand-in for the phone's MediaPlayer: nothing here decodes sound or picture.
 * Robolectric's MediaPlayer plays a data source for the length its media info gives; this
 * provider gives a local MP4 file's real length, read from its header (the moov box's mvhd:
 * duration / timescale), so that play, pause, seek and replay run on the file's own time.
 * Other data sources get none (Robolectric then refuses them).
 */
final class Mp4Media {
    private Mp4Media() {}

    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(Mp4Media::info);
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        if (path.startsWith("file://")) path = path.substring(7);
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long moov = find(f, 0, f.length(), "moov");
            long mvhd = moov < 0 ? -1 : find(f, moov + 8, moov + f.readInt(), "mvhd");
            if (mvhd < 0) return null;
            f.seek(mvhd + 8);
            boolean v1 = f.readUnsignedByte() == 1;
            f.seek(mvhd + (v1 ? 28 : 20));
            long timescale = f.readInt() & 0xffffffffL;
            long duration = v1 ? f.readLong() : f.readInt() & 0xffffffffL;
            return timescale == 0 ? null : new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / timescale), 0);
        } catch (IOException e) {
            return null;
        }
    }

    /** The offset of the first box of that type between from and to (the file left at the box), or -1. */
    private static long find(RandomAccessFile f, long from, long to, String type) throws IOException {
        for (long at = from; at + 8 <= to; ) {
            f.seek(at);
            long size = f.readInt() & 0xffffffffL;
            byte[] t = new byte[4];
            f.readFully(t);
            if (size == 1) size = f.readLong();
            else if (size == 0) size = to - at;
            if (new String(t, "ISO-8859-1").equals(type)) {
                f.seek(at);
                return at;
            }
            if (size < 8) return -1;
            at += size;
        }
        return -1;
    }
}
