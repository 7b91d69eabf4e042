package com.evrino.hugo.look.util;

import org.jcodec.common.Codec;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the live video frames into an MP4 file on the phone (SYWRealVideoViewGL.mp4Record).
 * The robot streams each frame as a JPEG picture, so the file has one video track of JPEG
 * samples ('jpeg'), timed by the frames' arrival in milliseconds.
 */
public class MP4Record {

    private static final int TIMESCALE = 1000;

    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private CodecMP4MuxerTrack track;
    // A frame is written when the next one comes, which gives its duration.
    private byte[] pending;
    private boolean pendingKey;
    private long pendingAt, startAt, frameNo;

    /**
     * Opens fileName for a width x height video. Returns 0 on success.
     */
    public int initMP4(String fileName, int width, int height) {
        closeRecord();
        try {
            channel = NIOUtils.writableChannel(new File(fileName));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            track = muxer.addTrack(new CodecMP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO, Codec.JPEG));
            track.addSampleEntry(VideoSampleEntry.videoSampleEntry("jpeg", new Size(width, height), "Hugo"));
            frameNo = 0;
            return 0;
        } catch (IOException | RuntimeException e) {
            abandon();
            return -1;
        }
    }

    /**
     * Appends one frame of len bytes (stream payload without its 4-byte header). type 3 key
     * frame, 4 frame, 0 other. Returns -1 on error.
     */
    public int mp4WriteFrame(byte[] frame, int len, int type) {
        if (track == null || frame == null || len <= 0 || len > frame.length) {
            return -1;
        }
        long now = System.currentTimeMillis();
        try {
            if (pending != null) {
                writePending(Math.max(1, now - pendingAt));
            } else {
                startAt = now;
            }
        } catch (IOException | RuntimeException e) {
            abandon();
            return -1;
        }
        pending = new byte[len];
        System.arraycopy(frame, 0, pending, 0, len);
        pendingKey = type == 3;
        pendingAt = now;
        return 0;
    }

    /**
     * Finishes and closes the file.
     */
    public void closeRecord() {
        if (muxer == null) {
            return;
        }
        try {
            if (pending != null) {
                // the last frame lasts as long as the one before it (or 1/10 s)
                writePending(frameNo > 0 ? (pendingAt - startAt) / frameNo : TIMESCALE / 10);
            }
            muxer.finish();
        } catch (IOException | RuntimeException e) {
            // an unfinished file stays as it is
        }
        abandon();
    }

    private void writePending(long duration) throws IOException {
        track.addFrame(Packet.createPacket(ByteBuffer.wrap(pending), pendingAt - startAt, TIMESCALE,
                Math.max(1, duration), frameNo++, pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        pending = null;
    }

    private void abandon() {
        NIOUtils.closeQuietly(channel);
        channel = null;
        muxer = null;
        track = null;
        pending = null;
    }
}
