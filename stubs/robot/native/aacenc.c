/*
 * Stand-in for the robot's AAC encoder (the robot and its firmware can't be had): the natives of
 * standin.robot.AacEncoder, built by the pom into librobotaac.so. The coding itself is done by
 * Debian's libvo-aacenc (the VisualOn AAC-LC encoder); this file hands it the robot's samples, 1024
 * a channel at a time, and gives back each ADTS frame (header included).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

#define FRAME 1024

typedef struct {
	VO_AUDIO_CODECAPI api;
	VO_HANDLE handle;
	VO_MEM_OPERATOR mem;
	int channels;
	unsigned char out[8192];
} encoder_t;

/* a new encoder of ADTS frames; 0 when the encoder refuses the rate, channels or bit rate */
JNIEXPORT jlong JNICALL Java_standin_robot_AacEncoder_open(JNIEnv *env, jclass cls, jint rate, jint channels,
		jint bitRate)
{
	encoder_t *e = calloc(1, sizeof *e);
	VO_CODEC_INIT_USERDATA user = {0};
	AACENC_PARAM param = {0};
	if (!e)
		return 0;
	voGetAACEncAPI(&e->api);
	e->mem.Alloc = cmnMemAlloc;
	e->mem.Copy = cmnMemCopy;
	e->mem.Free = cmnMemFree;
	e->mem.Set = cmnMemSet;
	e->mem.Check = cmnMemCheck;
	user.memflag = VO_IMF_USERMEMOPERATOR;
	user.memData = &e->mem;
	if (e->api.Init(&e->handle, VO_AUDIO_CodingAAC, &user) != VO_ERR_NONE) {
		free(e);
		return 0;
	}
	param.sampleRate = rate;
	param.bitRate = bitRate;
	param.nChannels = (short)channels;
	param.adtsUsed = 1;
	if (e->api.SetParam(e->handle, VO_PID_AAC_ENCPARAM, &param) != VO_ERR_NONE) {
		e->api.Uninit(e->handle);
		free(e);
		return 0;
	}
	e->channels = channels;
	return (jlong)(intptr_t)e;
}

/* one frame (1024 samples a channel, interleaved) to one ADTS frame; null on an error */
JNIEXPORT jbyteArray JNICALL Java_standin_robot_AacEncoder_encode(JNIEnv *env, jclass cls, jlong handle,
		jshortArray pcm)
{
	encoder_t *e = (encoder_t *)(intptr_t)handle;
	VO_CODECBUFFER in = {0}, out = {0};
	VO_AUDIO_OUTPUTINFO info = {0};
	jshort *samples;
	jbyteArray frame = NULL;
	VO_U32 rc;
	if (!e || !pcm || (*env)->GetArrayLength(env, pcm) < FRAME * e->channels)
		return NULL;
	samples = (*env)->GetShortArrayElements(env, pcm, NULL);
	if (!samples)
		return NULL;
	in.Buffer = (VO_PBYTE)samples;
	in.Length = FRAME * e->channels * sizeof(jshort);
	e->api.SetInputData(e->handle, &in);
	out.Buffer = e->out;
	out.Length = sizeof e->out;
	rc = e->api.GetOutputData(e->handle, &out, &info);
	(*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
	if (rc == VO_ERR_NONE && (frame = (*env)->NewByteArray(env, (jsize)out.Length)) != NULL)
		(*env)->SetByteArrayRegion(env, frame, 0, (jsize)out.Length, (jbyte *)e->out);
	return frame;
}

JNIEXPORT void JNICALL Java_standin_robot_AacEncoder_close(JNIEnv *env, jclass cls, jlong handle)
{
	encoder_t *e = (encoder_t *)(intptr_t)handle;
	if (!e)
		return;
	e->api.Uninit(e->handle);
	free(e);
}
