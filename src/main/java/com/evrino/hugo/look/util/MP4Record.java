package com.evrino.hugo.look.util;

/**
 * Writes the live video frames into an MP4 file on the phone (SYWRealVideoViewGL.mp4Record).
 * The muxer depends on the codec the robot streams, which the live-video work decides; until
 * then every member throws.
 */
public class MP4Record {

    /**
     * Opens fileName for a width x height video. Returns 0 on success.
     */
    public int initMP4(String fileName, int width, int height) {
        throw new UnsupportedOperationException("MP4Record: filled by the live-video task");
    }

    /**
     * Appends one frame of len bytes (stream payload without its 4-byte header). type 3 key
     * frame, 4 frame, 0 other. Returns -1 on error.
     */
    public int mp4WriteFrame(byte[] frame, int len, int type) {
        throw new UnsupportedOperationException("MP4Record: filled by the live-video task");
    }

    /**
     * Finishes and closes the file.
     */
    public void closeRecord() {
        throw new UnsupportedOperationException("MP4Record: filled by the live-video task");
    }
}
