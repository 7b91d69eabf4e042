/*
 * Stand-in for the maker's native library libssudp: the LAN discovery natives of
 * www.glinkwin.com.glink.ssudp.SSUDPClient (static), answered by the robot stand-in
 * (stubs/robot, standin.robot.Discovery).
 *
 * A discovery session is a UDP socket bound to 127.0.0.1. A scan sends one datagram, the text
 * "discover ip=a.b.c.d mask=a.b.c.d" (the phone's address and netmask the app passes), to
 * 127.0.0.1 on the port that the Java system property hugo.discover.port names (else env
 * HUGO_DISCOVER_PORT, else the app's own port): never a broadcast, never another address.
 * Every robot that hears it answers with one datagram, its identity text ("cid:<cid>" and
 * "key:value" lines). ssudpDiscoverResult returns the answers one by one, for the session's timeout
 * after the scan: the bytes copied into devdata (the answer, cut to devdata's size), the robot's
 * address as NUL-terminated text in remoteip and its port (little-endian int) in remoteport;
 * 0 when no further answer came within the timeout; -1 for an unknown session.
 */
#include "ssudp.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define DISCOVER_MAGIC 0x44495343

typedef struct {
	int magic;               /* tells a discovery session from other handles of the table */
	int fd;
	int timeout_ms;
	long long deadline_ms;   /* end of the current scan's answers, 0 before a scan */
	int refs;                /* the handle table's and each running call's */
} discover_t;

static pthread_mutex_t d_mu = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static discover_t *d_get(int handle)
{
	discover_t *d;
	pthread_mutex_lock(&d_mu);
	d = ssudp_handle_get(handle);
	if (d && d->magic != DISCOVER_MAGIC) d = NULL;
	if (d) d->refs++;
	pthread_mutex_unlock(&d_mu);
	return d;
}

static void d_put(discover_t *d)
{
	int last;
	pthread_mutex_lock(&d_mu);
	last = --d->refs == 0;
	pthread_mutex_unlock(&d_mu);
	if (last) {
		close(d->fd);
		free(d);
	}
}

/* the discovery port: System.getProperty("hugo.discover.port"), else env HUGO_DISCOVER_PORT, else dflt */
static int discover_port(JNIEnv *env, int dflt)
{
	char text[32] = "";
	const char *e;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	int port;

	if (sys) {
		jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
				"(Ljava/lang/String;)Ljava/lang/String;");
		jstring key = (*env)->NewStringUTF(env, "hugo.discover.port");
		jstring val = get && key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
		if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
		if (val) {
			const char *utf = (*env)->GetStringUTFChars(env, val, NULL);
			if (utf) {
				snprintf(text, sizeof text, "%s", utf);
				(*env)->ReleaseStringUTFChars(env, val, utf);
			}
			(*env)->DeleteLocalRef(env, val);
		}
		if (key) (*env)->DeleteLocalRef(env, key);
		(*env)->DeleteLocalRef(env, sys);
	}
	(*env)->ExceptionClear(env);
	if (!text[0] && (e = getenv("HUGO_DISCOVER_PORT")) != NULL)
		snprintf(text, sizeof text, "%s", e);
	port = text[0] ? atoi(text) : dflt;
	return port > 0 && port < 65536 ? port : dflt;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverInit)(JNIEnv *env, jclass cls)
{
	struct sockaddr_in self;
	discover_t *d = calloc(1, sizeof *d);
	int id;

	if (!d) return -1;
	d->fd = socket(AF_INET, SOCK_DGRAM, 0);
	memset(&self, 0, sizeof self);
	self.sin_family = AF_INET;
	self.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (d->fd < 0 || bind(d->fd, (struct sockaddr *)&self, sizeof self) != 0) {
		if (d->fd >= 0) close(d->fd);
		free(d);
		return -1;
	}
	d->magic = DISCOVER_MAGIC;
	d->timeout_ms = 300;
	d->refs = 1;
	id = ssudp_handle_put(d);
	if (!id) { close(d->fd); free(d); return -1; }
	return id;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverTimeout)(JNIEnv *env, jclass cls, jint handle, jint ms)
{
	discover_t *d = d_get(handle);
	if (!d) return -1;
	d->timeout_ms = ms < 0 ? 0 : ms;
	d_put(d);
	return 0;
}

/* drops answers to earlier scans, sends the scan and opens the answers' window; 0, or -1 */
SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverScan)(JNIEnv *env, jclass cls, jint handle, jint port,
		jint localmask, jint localip)
{
	struct sockaddr_in to;
	char scan[80], old[64];
	discover_t *d = d_get(handle);
	int n, rc = 0;

	if (!d) return -1;
	while (recv(d->fd, old, sizeof old, MSG_DONTWAIT) >= 0)
		;
	n = snprintf(scan, sizeof scan, "discover ip=%u.%u.%u.%u mask=%u.%u.%u.%u",
			localip & 0xff, (localip >> 8) & 0xff, (localip >> 16) & 0xff, (localip >> 24) & 0xff,
			localmask & 0xff, (localmask >> 8) & 0xff, (localmask >> 16) & 0xff, (localmask >> 24) & 0xff);
	memset(&to, 0, sizeof to);
	to.sin_family = AF_INET;
	to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	to.sin_port = htons(discover_port(env, port));
	if (sendto(d->fd, scan, n, 0, (struct sockaddr *)&to, sizeof to) != n) rc = -1;
	else d->deadline_ms = now_ms() + d->timeout_ms;
	d_put(d);
	return rc;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverResult)(JNIEnv *env, jclass cls, jint handle,
		jbyteArray devdata, jbyteArray remoteip, jbyteArray remoteport)
{
	unsigned char answer[2048], port[4];
	char ip[INET_ADDRSTRLEN] = "";
	struct sockaddr_in from;
	socklen_t fromlen;
	discover_t *d = d_get(handle);
	int r, n = 0;

	if (!d) return -1;
	for (;;) {
		struct pollfd pfd;
		long long left = d->deadline_ms - now_ms();
		if (left <= 0) break;
		pfd.fd = d->fd; pfd.events = POLLIN; pfd.revents = 0;
		r = poll(&pfd, 1, (int)left);
		if (r < 0 && errno == EINTR) continue;
		if (r <= 0) break;
		fromlen = sizeof from;
		n = recvfrom(d->fd, answer, sizeof answer, MSG_DONTWAIT, (struct sockaddr *)&from, &fromlen);
		if (n > 0) break;
		n = 0;
	}
	d_put(d);
	if (n <= 0) return 0;

	inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
	port[0] = ntohs(from.sin_port) & 0xff;
	port[1] = ntohs(from.sin_port) >> 8;
	port[2] = port[3] = 0;
	if (remoteip) {
		jsize cap = (*env)->GetArrayLength(env, remoteip);
		jsize k = (jsize)strlen(ip) + 1;
		if (k > cap) k = cap;
		(*env)->SetByteArrayRegion(env, remoteip, 0, k, (jbyte *)ip);
	}
	if (remoteport && (*env)->GetArrayLength(env, remoteport) >= 4)
		(*env)->SetByteArrayRegion(env, remoteport, 0, 4, (jbyte *)port);
	if (devdata) {
		jsize cap = (*env)->GetArrayLength(env, devdata);
		if (n > cap) n = cap;
		(*env)->SetByteArrayRegion(env, devdata, 0, n, (jbyte *)answer);
	}
	return n;
}

SSUDP_NATIVE(ssudp_SSUDPClient, ssudpDiscoverFree)(JNIEnv *env, jclass cls, jint handle)
{
	discover_t *d;
	pthread_mutex_lock(&d_mu);
	d = ssudp_handle_get(handle);
	if (d && d->magic == DISCOVER_MAGIC) ssudp_handle_take(handle);
	else d = NULL;
	pthread_mutex_unlock(&d_mu);
	if (!d) return -1;
	d_put(d);
	return 0;
}
