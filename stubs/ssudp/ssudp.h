/*
 * Stand-in for the maker's native link library libssudp (the robot can't be had, nor its library).
 * Shared header of the stand-in's C files: every file of stubs/ssudp/ is built into one libssudp.so.
 *
 *   ssudp.c           the link (transport) and SSUDPClient's link natives
 *   ssudp_discover.c  SSUDPClient's LAN discovery natives
 *   other files       more natives of the same library (one file per Java class is the rule)
 *
 * Adding natives in a new file: include this header and write
 *
 *   SSUDP_NATIVE(decoder_FFmpeg, ffmpegNew)(JNIEnv *env, jobject self, jint w, jint h) { ... }
 *
 * which names Java_www_glinkwin_com_glink_decoder_FFmpeg_ffmpegNew and returns jint
 * (every native of this library returns int). Handles handed to Java are ints and 0 means "none",
 * so keep pointers in the handle table below and give Java its small ids.
 */
#ifndef SSUDP_STANDIN_H
#define SSUDP_STANDIN_H

#include <jni.h>

#define SSUDP_NATIVE(pkg_cls, name) \
	JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_##pkg_cls##_##name

/* ---- handle table: pointer <-> small int id (> 0), thread-safe ---- */
int   ssudp_handle_put(void *p);   /* new id, or 0 when the table is full */
void *ssudp_handle_get(int id);    /* NULL for an unknown id */
void *ssudp_handle_take(int id);   /* removes the id and returns its pointer (NULL if unknown) */

/* ---- the link to the robot stand-in (see ssudp.c for the wire format) ---- */
/* Bytes of the app's stream (frames [type][24-bit LE length][payload]) sent to the robot, in order.
 * Returns len, or -1 when the link is unknown or closed. */
int ssudp_send_stream(int link, const void *data, int len);
/* One datagram of the UDP side channel sent to the robot (byte 0 = channel, payload from byte 13,
 * as the robot's datagrams to the app). Returns len, or -1 when the link is unknown or closed. */
int ssudp_send_datagram(int link, const void *data, int len);
/* The current link of a client (gObj), 0 when it has none. A link id is returned as it is. */
int ssudp_link_of(int handle);

#endif
