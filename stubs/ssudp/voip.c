/*
 * Stand-in for the maker's voice codec in libssudp: the natives of
 * www.glinkwin.com.glink.ssudp.SSUDPVoip. The maker's codec (iLBC) can't be had, so the voice is
 * coded here in G.711 mu-law instead: one byte a sample, at whatever rate the samples have, the
 * same codec the robot stand-in uses (stubs/robot/standin/robot/Voice.java).
 *
 * A voice datagram of the UDP side channel, both ways: byte 0 the channel (0, voice), bytes 1-12 a
 * header (from the phone: the encoder's frame number, little-endian, in bytes 1-4, the rest zero),
 * then one mu-law byte per sample from byte 13.
 *
 *   ssudpVoipAecSend       codes one frame of the microphone (240 samples) and sends it itself as
 *                          a datagram over the link pcsLink; there is no echo canceller here, so it
 *                          returns 0 (go on); a frame that can't be sent (no link) is dropped
 *   ssudpVoipDecoderShort  turns a channel-0 datagram (header included) back into samples and
 *                          returns their size in bytes (2 a sample), 0 when it holds none
 *   ssudpVoipSend, ssudpVoipDecoder  are not called by the app: -1
 */
#include "ssudp.h"

#include <stdlib.h>
#include <string.h>

#define VOIP_MAGIC 0x566f6970   /* "Voip" */
#define VOIP_HEADER 13
#define VOIP_MAX_SAMPLES 3840   /* a datagram of the link holds 4096 bytes */

typedef struct {
	unsigned magic;
	int codec;      /* SSUDPVoip.VOIP_CODEC_TYPE_* (asked for; the voice is mu-law whatever it is) */
	int encoder;    /* 1 encoder, 0 decoder */
	unsigned frames;   /* frames an encoder has sent */
} codec_t;

static int new_codec(int type, int encoder)
{
	codec_t *c = calloc(1, sizeof *c);
	int id;
	if (!c)
		return 0;
	c->magic = VOIP_MAGIC;
	c->codec = type;
	c->encoder = encoder;
	id = ssudp_handle_put(c);
	if (!id)
		free(c);
	return id;
}

static codec_t *codec_of(int handle, int encoder)
{
	codec_t *c = ssudp_handle_get(handle);
	return c && c->magic == VOIP_MAGIC && c->encoder == encoder ? c : NULL;
}

/* G.711 mu-law, one 16-bit sample to one byte and back */
static unsigned char ulaw_encode(int pcm)
{
	int sign = pcm < 0 ? 0x80 : 0, exponent = 7, mantissa, mask;
	if (sign)
		pcm = -pcm;
	if (pcm > 32635)
		pcm = 32635;
	pcm += 0x84;
	for (mask = 0x4000; !(pcm & mask) && exponent > 0; mask >>= 1)
		exponent--;
	mantissa = (pcm >> (exponent + 3)) & 0x0f;
	return (unsigned char)~(sign | exponent << 4 | mantissa);
}

static short ulaw_decode(unsigned char u)
{
	int sample;
	u = ~u;
	sample = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
	return (short)(u & 0x80 ? -sample : sample);
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipNewEncoder)(JNIEnv *env, jobject self, jint type)
{
	return new_codec(type, 1);
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipNewDecoder)(JNIEnv *env, jobject self, jint type)
{
	return new_codec(type, 0);
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipFreeCodec)(JNIEnv *env, jobject self, jint handle)
{
	codec_t *c = ssudp_handle_get(handle);
	if (!c || c->magic != VOIP_MAGIC)
		return -1;
	ssudp_handle_take(handle);
	c->magic = 0;
	free(c);
	return 0;
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipSend)(JNIEnv *env, jobject self, jint encoder, jint link,
		jshortArray pcm, jint len, jint flag)
{
	return -1;
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipAecSend)(JNIEnv *env, jobject self, jint encoder, jint link,
		jshortArray pcm, jint len, jint flag, jint aec)
{
	codec_t *c = codec_of(encoder, 1);
	unsigned char packet[VOIP_HEADER + VOIP_MAX_SAMPLES];
	jshort samples[VOIP_MAX_SAMPLES];
	int i;
	if (!c || !pcm)
		return -1;
	if (len > (*env)->GetArrayLength(env, pcm))
		len = (*env)->GetArrayLength(env, pcm);
	if (len > VOIP_MAX_SAMPLES)
		len = VOIP_MAX_SAMPLES;
	if (len <= 0)
		return 0;
	(*env)->GetShortArrayRegion(env, pcm, 0, len, samples);
	memset(packet, 0, VOIP_HEADER);
	for (i = 0; i < 4; i++)
		packet[1 + i] = (unsigned char)(c->frames >> (8 * i));
	for (i = 0; i < len; i++)
		packet[VOIP_HEADER + i] = ulaw_encode(samples[i]);
	if (ssudp_send_datagram(link, packet, VOIP_HEADER + len) > 0)
		c->frames++;
	return 0;
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipDecoder)(JNIEnv *env, jobject self, jint decoder, jbyteArray data,
		jint offset, jint len, jbyteArray out)
{
	return -1;
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipDecoderShort)(JNIEnv *env, jobject self, jint decoder, jbyteArray data,
		jint offset, jint len, jshortArray out)
{
	unsigned char coded[VOIP_MAX_SAMPLES];
	jshort samples[VOIP_MAX_SAMPLES];
	int n, i;
	if (!codec_of(decoder, 0) || !data || !out || offset < 0)
		return -1;
	if (offset + len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data) - offset;
	n = len - VOIP_HEADER;
	if (n > (*env)->GetArrayLength(env, out))
		n = (*env)->GetArrayLength(env, out);
	if (n > VOIP_MAX_SAMPLES)
		n = VOIP_MAX_SAMPLES;
	if (n <= 0)
		return 0;
	(*env)->GetByteArrayRegion(env, data, offset + VOIP_HEADER, n, (jbyte *)coded);
	for (i = 0; i < n; i++)
		samples[i] = ulaw_decode(coded[i]);
	(*env)->SetShortArrayRegion(env, out, 0, n, samples);
	return 2 * n;
}
