package com.evrino.hugo.dev;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A plain microphone stand-in for the phone (Robolectric's AudioRecord hears nothing): every
 * AudioRecord the app opens reads a steady 700 Hz tone with a peak of 6000, standing for the
 * person's voice, at the recorder's own sample rate. The samples come in real time: a read waits
 * until its samples would have been captured. {@link #cutNextRead()} makes the next read return
 * half of what it asked for, a short read that AudioRecord.read may give.
 */
public final class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    static final double TONE_HZ = 700;
    static final int PEAK = 6000;
    private static volatile boolean cut;

    private final int rate;
    private long start = -1, read;

    private PhoneMicrophone(int rate) {
        this.rate = rate;
    }

    static void install() {
        cut = false;
        // Robolectric asks for the source at every read: each recorder keeps its own
        Map<AudioRecord, PhoneMicrophone> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new PhoneMicrophone(r.getSampleRate())));
    }

    /** The next read of any recorder gives half the samples it asks for. */
    public static void cutNextRead() {
        cut = true;
    }

    /** Whether the cut read has been given. */
    public static boolean cutGiven() {
        return !cut;
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        if (sizeInShorts <= 0) return 0;
        if (cut && sizeInShorts > 1) {
            cut = false;
            sizeInShorts /= 2;
        }
        long now = System.nanoTime();
        // a reader that fell behind (the recorder was idle) starts again from now
        if (start < 0 || now - due(read) > 200_000_000L) {
            start = now;
            read = 0;
        }
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = (short) (PEAK * Math.sin(2 * Math.PI * TONE_HZ * (read + i) / rate));
        }
        read += sizeInShorts;
        long wait = due(read) - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sizeInShorts;
    }

    private long due(long samples) {
        return start + samples * 1_000_000_000L / rate;
    }
}
