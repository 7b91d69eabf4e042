/*
 * Stand-in for the maker's voice codec in libssudp: the natives of
 * www.glinkwin.com.glink.ssudp.SSUDPVoip. The live video view makes a decoder and an encoder when it
 * opens and frees them when it goes, so the codec handles are real here. The voice itself (coding
 * the phone's microphone, decoding the robot's voice) belongs to the audio work: until it is done,
 * sending and decoding do nothing and return -1 (no voice frame), which the callers take as
 * "nothing to play / not sent".
 */
#include "ssudp.h"

#include <stdlib.h>

#define VOIP_MAGIC 0x566f6970   /* "Voip" */

typedef struct {
	unsigned magic;
	int codec;      /* SSUDPVoip.VOIP_CODEC_TYPE_* */
	int encoder;    /* 1 encoder, 0 decoder */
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

static codec_t *codec_of(int handle)
{
	codec_t *c = ssudp_handle_get(handle);
	return c && c->magic == VOIP_MAGIC ? c : NULL;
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
	codec_t *c = codec_of(handle);
	if (!c)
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
	return -1;
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipDecoder)(JNIEnv *env, jobject self, jint decoder, jbyteArray data,
		jint offset, jint len, jbyteArray out)
{
	return -1;
}

SSUDP_NATIVE(ssudp_SSUDPVoip, ssudpVoipDecoderShort)(JNIEnv *env, jobject self, jint decoder, jbyteArray data,
		jint offset, jint len, jshortArray out)
{
	return -1;
}
