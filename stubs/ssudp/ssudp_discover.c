/*
 * Stand-in for the maker's native library libssudp: the LAN discovery natives of
 * www.glinkwin.com.glink.ssudp.SSUDPClient (static). For now a scan finds nothing: a discovery
 * session holds only its timeout, and ssudpDiscoverResult reports no robot (0).
 */
#include "ssudp.h"

#include <stdlib.h>

typedef struct {
	int timeout_ms;
} discover_t;

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverInit)(JNIEnv *env, jclass cls)
{
	discover_t *d = calloc(1, sizeof *d);
	int id;
	if (!d) return -1;
	id = ssudp_handle_put(d);
	if (!id) { free(d); return -1; }
	return id;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverTimeout)(JNIEnv *env, jclass cls, jint handle, jint ms)
{
	discover_t *d = ssudp_handle_get(handle);
	if (!d) return -1;
	d->timeout_ms = ms;
	return 0;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverScan)(JNIEnv *env, jclass cls, jint handle, jint port,
		jint localmask, jint localip)
{
	return ssudp_handle_get(handle) ? 0 : -1;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverResult)(JNIEnv *env, jclass cls, jint handle,
		jbyteArray devdata, jbyteArray remoteip, jbyteArray remoteport)
{
	return ssudp_handle_get(handle) ? 0 : -1;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverFree)(JNIEnv *env, jclass cls, jint handle)
{
	discover_t *d = ssudp_handle_take(handle);
	if (!d) return -1;
	free(d);
	return 0;
}
