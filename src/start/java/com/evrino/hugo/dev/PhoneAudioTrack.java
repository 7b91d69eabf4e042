package com.evrino.hugo.dev;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's AudioTrack as Robolectric has it, with the one write it lacks: 16-bit samples from
 * a short[] (Robolectric's AudioTrack drops them unheard). They go the way of a byte write
 * (little-endian), so ShadowAudioTrack's audio data listeners hear them. Registered in
 * robolectric.properties (shadows=).
 */
@Implements(AudioTrack.class)
public class PhoneAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[2 * sizeInShorts];
        for (int i = 0; i < sizeInShorts; i++) {
            short s = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
