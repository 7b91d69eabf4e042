package com.evrino.hugo.dev;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The phone's AAC decoder, which Robolectric lacks (its MediaCodec hands the input back as it came):
 * MediaCodec decoders of "audio/mp4a-latm" decode each input buffer, one AAC frame with its ADTS
 * header, into 16-bit samples in the platform's byte order, with the AAC decoder of JAAD (in
 * JCodec, a served library). A buffer that is no ADTS frame, or that does not decode, gives no
 * samples. Robolectric hands every decoder of a type the same codec, so the phone has one AAC
 * decoder; each configure starts it afresh.
 */
final class PhoneAacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    private Decoder decoder;
    private byte[] config;

    static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 64 * 1024, new PhoneAacDecoder()));
    }

    @Override
    public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        decoder = null;
        config = null;
    }

    @Override
    public synchronized void process(ByteBuffer in, ByteBuffer out) {
        byte[] unit = new byte[in.remaining()];
        in.get(unit);
        if (unit.length < 7 || (unit[0] & 0xff) != 0xff || (unit[1] & 0xf0) != 0xf0) return;
        int header = (unit[1] & 1) != 0 ? 7 : 9;
        int objectType = ((unit[2] >> 6) & 3) + 1, rateIndex = (unit[2] >> 2) & 0xf;
        int channels = (unit[2] & 1) << 2 | (unit[3] >> 6) & 3;
        int length = (unit[3] & 3) << 11 | (unit[4] & 0xff) << 3 | (unit[5] & 0xff) >> 5;
        if (length < header || length > unit.length) return;
        // the decoder's AudioSpecificConfig, from the header
        byte[] asc = {(byte) (objectType << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)};
        try {
            if (decoder == null || !Arrays.equals(asc, config)) {
                decoder = new Decoder(asc);
                config = asc;
            }
            SampleBuffer samples = new SampleBuffer();
            samples.setBigEndian(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            decoder.decodeFrame(Arrays.copyOfRange(unit, header, length), samples);
            byte[] pcm = samples.getData();
            out.put(pcm, 0, Math.min(pcm.length, out.remaining()));
        } catch (AACException | RuntimeException e) {
            decoder = null;   // starts afresh with the next frame
        }
    }
}
