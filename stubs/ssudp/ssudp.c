/*
 * Stand-in for the maker's native link library libssudp (the robot's P2P link can't be had):
 * the link to the robot and the link natives of www.glinkwin.com.glink.ssudp.SSUDPClient.
 * It carries bytes between the app and the robot stand-in (stubs/robot, standin.robot.RobotStandIn)
 * over loopback TCP; it answers no command itself.
 *
 * Where the robot is: Java system property hugo.robot.addr ("host:port"), else env HUGO_ROBOT_ADDR,
 * read at every connect. Each ssudpConnect opens one TCP connection (the link); on it both sides
 * send link frames
 *
 *     [kind:1][length:4, little-endian][payload: length bytes]
 *
 *   'H' app -> robot, first frame: text lines "cid=..", "pwd=..", "uuid=.." (the ClientConfig's
 *       strcid, strpwd, strhostid) and "ip=a.b.c.d" (self_addr_ip)
 *   'A' robot -> app, answer to 'H': 1 byte, 0 = linked, 1 = no such robot or robot offline,
 *       2 = wrong password (anything else = connect error)
 *   'S' both ways: bytes of the app's stream (frames [type][24-bit LE length][payload]); the split
 *       into link frames carries no meaning, the stream is a byte stream
 *   'D' both ways: one datagram of the UDP side channel (byte 0 = channel, payload from byte 13)
 *
 * A reader thread per link fills a stream buffer and a datagram queue; ssudpRecv blocks on the first,
 * ssudpUdpRecv takes from the second without blocking. Events (ssudpGetEvent, SSUDP_EVENT_*): 1 when
 * a link is up (ssudpGetLinkSts then says 9, identity OK), 0 host offline and 8 password error when a
 * connect fails (once per change of the reason). A link closed by the robot gives no event:
 * ssudpRecv returns -1, as the app expects.
 *
 * Handles: a client (gObj) is 0x100 + slot, a link 0x10000 and up, so either can be told apart.
 */
#include "ssudp.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#ifndef MSG_NOSIGNAL
#define MSG_NOSIGNAL 0
#endif

enum { K_HELLO = 'H', K_ANSWER = 'A', K_STREAM = 'S', K_DGRAM = 'D' };
enum { ANSWER_OK = 0, ANSWER_OFFLINE = 1, ANSWER_PASSWORD = 2 };
/* SSUDPConst.SSUDP_EVENT_* and LKSTS_* */
enum { EV_HOST_OFFLINE = 0, EV_LINK_STS_CHANGE = 1, EV_CONNECT_ERROR = 7, EV_CONNECT_PWD_ERROR = 8 };
enum { LKSTS_IDLE = 0, LKSTS_P2P_IDFOK = 9 };
enum { SS_WAIT = 0, SS_NOWAIT = 1 };

#define MAX_CLIENTS 256
#define CLIENT_BASE 0x100
#define MAX_LINKS   256
#define LINK_BASE   0x10000
#define MAX_EVENTS  16
#define MAX_DGRAMS  256
#define MAX_FRAME   (16 << 20)
#define RX_HIGH     (8 << 20)   /* stream bytes held before the reader stops reading the socket */
#define TIMEOUT_MS  3000

typedef struct dgram { struct dgram *next; int len; unsigned char data[]; } dgram;

typedef struct {
	int id, client, refs, fd;
	int closed;                 /* 0 open, 1 closed by the robot (buffered bytes still read), 2 disconnected here */
	time_t login;
	pthread_mutex_t mu;         /* rx, datagrams, closed */
	pthread_cond_t cv;
	pthread_mutex_t txmu;
	unsigned char *rx;
	size_t rxoff, rxend, rxcap;
	dgram *dhead, *dtail;
	int dcount;
} link_t;

typedef struct {
	int id;
	char *cid, *pwd, *hostid;
	int self_ip, route_local, route_gw, route_mask;
	int link;
	int fail;                   /* last failed connect's event, -1 none */
	int ev[MAX_EVENTS], evhead, evcount;
} client_t;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;   /* taken before any link's mu */
static client_t *g_clients[MAX_CLIENTS];
static link_t *g_links[MAX_LINKS];
static int g_next_link = LINK_BASE;

static time_t now_s(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec;
}

static void put_le32(unsigned char *p, uint32_t v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static uint32_t get_le32(const unsigned char *p)
{
	return p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

/* ---------------------------------------------------------------- handle table (ssudp.h) */

#define MAX_HANDLES 1024
static pthread_mutex_t h_mu = PTHREAD_MUTEX_INITIALIZER;
static void *h_table[MAX_HANDLES];

int ssudp_handle_put(void *p)
{
	int i, id = 0;
	pthread_mutex_lock(&h_mu);
	for (i = 0; i < MAX_HANDLES; i++)
		if (!h_table[i]) { h_table[i] = p; id = i + 1; break; }
	pthread_mutex_unlock(&h_mu);
	return id;
}

void *ssudp_handle_get(int id)
{
	void *p = NULL;
	pthread_mutex_lock(&h_mu);
	if (id > 0 && id <= MAX_HANDLES) p = h_table[id - 1];
	pthread_mutex_unlock(&h_mu);
	return p;
}

void *ssudp_handle_take(int id)
{
	void *p = NULL;
	pthread_mutex_lock(&h_mu);
	if (id > 0 && id <= MAX_HANDLES) { p = h_table[id - 1]; h_table[id - 1] = NULL; }
	pthread_mutex_unlock(&h_mu);
	return p;
}

/* ---------------------------------------------------------------- sockets */

static int send_all(int fd, const unsigned char *p, size_t n)
{
	while (n > 0) {
		ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
		if (k < 0 && errno == EINTR) continue;
		if (k <= 0) return -1;
		p += k; n -= k;
	}
	return 0;
}

static int recv_all(int fd, unsigned char *p, size_t n)
{
	while (n > 0) {
		ssize_t k = recv(fd, p, n, 0);
		if (k < 0 && errno == EINTR) continue;
		if (k <= 0) return -1;
		p += k; n -= k;
	}
	return 0;
}

/* "host:port" -> connected TCP socket, or -1 */
static int dial(const char *addr)
{
	char host[256], *colon;
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	if (strlen(addr) >= sizeof host) return -1;
	strcpy(host, addr);
	colon = strrchr(host, ':');
	if (!colon) return -1;
	*colon = 0;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &res) != 0) return -1;
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		struct pollfd pfd;
		int err = 0, one = 1, flags;
		socklen_t len = sizeof err;

		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		flags = fcntl(fd, F_GETFL, 0);
		fcntl(fd, F_SETFL, flags | O_NONBLOCK);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			pfd.fd = fd; pfd.events = POLLOUT; pfd.revents = 0;
			if (errno != EINPROGRESS || poll(&pfd, 1, TIMEOUT_MS) != 1
			    || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
				close(fd);
				fd = -1;
				continue;
			}
		}
		fcntl(fd, F_SETFL, flags);
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	}
	freeaddrinfo(res);
	return fd;
}

static void set_recv_timeout(int fd, int ms)
{
	struct timeval tv;
	tv.tv_sec = ms / 1000;
	tv.tv_usec = (ms % 1000) * 1000;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

/* ---------------------------------------------------------------- links */

static client_t *client_find(int id)            /* g_mu held */
{
	if (id < CLIENT_BASE || id >= CLIENT_BASE + MAX_CLIENTS) return NULL;
	return g_clients[id - CLIENT_BASE];
}

static link_t *link_find(int id)                /* g_mu held */
{
	int i;
	if (id < LINK_BASE) return NULL;
	for (i = 0; i < MAX_LINKS; i++)
		if (g_links[i] && g_links[i]->id == id) return g_links[i];
	return NULL;
}

/* a client handle, or a link handle, gives the client */
static client_t *client_of(int h)               /* g_mu held */
{
	link_t *l = link_find(h);
	return client_find(l ? l->client : h);
}

static link_t *link_ref(int id)
{
	link_t *l;
	pthread_mutex_lock(&g_mu);
	l = link_find(id);
	if (l) l->refs++;
	pthread_mutex_unlock(&g_mu);
	return l;
}

static void link_unref(link_t *l)
{
	int last;
	pthread_mutex_lock(&g_mu);
	last = --l->refs == 0;
	pthread_mutex_unlock(&g_mu);
	if (!last) return;
	close(l->fd);
	while (l->dhead) {
		dgram *d = l->dhead;
		l->dhead = d->next;
		free(d);
	}
	free(l->rx);
	pthread_mutex_destroy(&l->mu);
	pthread_mutex_destroy(&l->txmu);
	pthread_cond_destroy(&l->cv);
	free(l);
}

static void link_mark_closed(link_t *l, int how)
{
	pthread_mutex_lock(&l->mu);
	if (l->closed < how) l->closed = how;
	pthread_cond_broadcast(&l->cv);
	pthread_mutex_unlock(&l->mu);
	shutdown(l->fd, SHUT_RDWR);
}

/* takes the link out of the table, wakes its readers (-1) and ends its reader thread */
static int link_drop(int id)
{
	link_t *l;
	client_t *c;
	int i;

	pthread_mutex_lock(&g_mu);
	l = link_find(id);
	if (l) {
		for (i = 0; i < MAX_LINKS; i++)
			if (g_links[i] == l) g_links[i] = NULL;
		c = client_find(l->client);
		if (c && c->link == id) c->link = 0;
	}
	pthread_mutex_unlock(&g_mu);
	if (!l) return -1;
	link_mark_closed(l, 2);
	link_unref(l);              /* the table's reference */
	return 0;
}

/* sends one link frame; data may be NULL when the caller put the payload at frame + 5 */
static int link_send(link_t *l, int kind, const void *data, int len, unsigned char *frame)
{
	unsigned char small[5 + 2048];
	unsigned char *f = frame;
	int rc, closed;

	if (len < 0 || len > MAX_FRAME) return -1;
	if (!f) {
		f = len <= 2048 ? small : malloc(5 + (size_t)len);
		if (!f) return -1;
	}
	f[0] = kind;
	put_le32(f + 1, len);
	if (data) memcpy(f + 5, data, len);
	pthread_mutex_lock(&l->mu);
	closed = l->closed;
	pthread_mutex_unlock(&l->mu);
	pthread_mutex_lock(&l->txmu);
	rc = closed ? -1 : send_all(l->fd, f, 5 + (size_t)len) == 0 ? len : -1;
	pthread_mutex_unlock(&l->txmu);
	if (f != small && f != frame) free(f);
	return rc;
}

static void *link_reader(void *arg)
{
	link_t *l = arg;
	unsigned char h[5], *buf = NULL;
	size_t cap = 0;

	for (;;) {
		uint32_t len;
		if (recv_all(l->fd, h, 5) != 0) break;
		len = get_le32(h + 1);
		if (len > MAX_FRAME) break;
		if (len > cap) {
			unsigned char *nb = realloc(buf, len);
			if (!nb) break;
			buf = nb;
			cap = len;
		}
		if (len && recv_all(l->fd, buf, len) != 0) break;

		if (h[0] == K_STREAM && len) {
			int ok = 1;
			pthread_mutex_lock(&l->mu);
			while (!l->closed && l->rxend - l->rxoff > RX_HIGH)
				pthread_cond_wait(&l->cv, &l->mu);
			if (l->closed) ok = 0;
			else {
				if (l->rxoff) {
					memmove(l->rx, l->rx + l->rxoff, l->rxend - l->rxoff);
					l->rxend -= l->rxoff;
					l->rxoff = 0;
				}
				if (l->rxend + len > l->rxcap) {
					size_t ncap = (l->rxend + len) * 2;
					unsigned char *nrx = realloc(l->rx, ncap);
					if (!nrx) ok = 0;
					else { l->rx = nrx; l->rxcap = ncap; }
				}
				if (ok) {
					memcpy(l->rx + l->rxend, buf, len);
					l->rxend += len;
					pthread_cond_broadcast(&l->cv);
				}
			}
			pthread_mutex_unlock(&l->mu);
			if (!ok) break;
		} else if (h[0] == K_DGRAM) {
			dgram *d = malloc(sizeof *d + len);
			if (!d) break;
			d->next = NULL;
			d->len = len;
			memcpy(d->data, buf, len);
			pthread_mutex_lock(&l->mu);
			if (l->dtail) l->dtail->next = d; else l->dhead = d;
			l->dtail = d;
			if (++l->dcount > MAX_DGRAMS) {     /* a datagram channel drops the oldest */
				dgram *old = l->dhead;
				l->dhead = old->next;
				l->dcount--;
				free(old);
			}
			pthread_mutex_unlock(&l->mu);
		}
	}
	free(buf);
	link_mark_closed(l, 1);
	link_unref(l);
	return NULL;
}

/* ---------------------------------------------------------------- clients */

static void client_event(client_t *c, int code)   /* g_mu held */
{
	if (c->evcount == MAX_EVENTS) {
		c->evhead = (c->evhead + 1) % MAX_EVENTS;
		c->evcount--;
	}
	c->ev[(c->evhead + c->evcount) % MAX_EVENTS] = code;
	c->evcount++;
}

static void client_free(client_t *c)
{
	free(c->cid);
	free(c->pwd);
	free(c->hostid);
	free(c);
}

static char *string_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	jstring s;
	const char *utf;
	char *out;

	if (!fid) { (*env)->ExceptionClear(env); return strdup(""); }
	s = (jstring)(*env)->GetObjectField(env, obj, fid);
	if (!s) return strdup("");
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	out = strdup(utf ? utf : "");
	if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
	(*env)->DeleteLocalRef(env, s);
	return out;
}

/* the robot's address: System.getProperty("hugo.robot.addr"), else env HUGO_ROBOT_ADDR */
static int robot_addr(JNIEnv *env, char *out, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	const char *env_addr;

	out[0] = 0;
	if (sys) {
		jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
				"(Ljava/lang/String;)Ljava/lang/String;");
		jstring key = (*env)->NewStringUTF(env, "hugo.robot.addr");
		jstring val = get && key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
		if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); val = NULL; }
		if (val) {
			const char *utf = (*env)->GetStringUTFChars(env, val, NULL);
			if (utf) {
				snprintf(out, size, "%s", utf);
				(*env)->ReleaseStringUTFChars(env, val, utf);
			}
			(*env)->DeleteLocalRef(env, val);
		}
		if (key) (*env)->DeleteLocalRef(env, key);
		(*env)->DeleteLocalRef(env, sys);
	}
	(*env)->ExceptionClear(env);
	if (!out[0] && (env_addr = getenv("HUGO_ROBOT_ADDR")) != NULL)
		snprintf(out, size, "%s", env_addr);
	return out[0] != 0;
}

/* ---------------------------------------------------------------- link API for other files */

int ssudp_link_of(int handle)
{
	int id = 0;
	client_t *c;
	pthread_mutex_lock(&g_mu);
	if (link_find(handle)) id = handle;
	else if ((c = client_find(handle)) != NULL) id = c->link;
	pthread_mutex_unlock(&g_mu);
	return id;
}

static int send_kind(int handle, int kind, const void *data, int len)
{
	link_t *l = link_ref(ssudp_link_of(handle));
	int rc;
	if (!l) return -1;
	rc = link_send(l, kind, data, len, NULL);
	link_unref(l);
	return rc;
}

int ssudp_send_stream(int link, const void *data, int len)
{
	return send_kind(link, K_STREAM, data, len);
}

int ssudp_send_datagram(int link, const void *data, int len)
{
	return send_kind(link, K_DGRAM, data, len);
}

/* ---------------------------------------------------------------- SSUDPClient natives */

#define CLIENT_NATIVE(name) SSUDP_NATIVE(ssudp_SSUDPClient, name)

CLIENT_NATIVE(ssudpHelp)(JNIEnv *env, jobject self)
{
	printf("libssudp stand-in: links to the robot stand-in at hugo.robot.addr / HUGO_ROBOT_ADDR over TCP\n");
	fflush(stdout);
	return 0;
}

CLIENT_NATIVE(ssudpNewClient)(JNIEnv *env, jobject self, jobject cfg)
{
	jclass cls;
	jfieldID ip;
	client_t *c;
	int i, id = 0;

	if (!cfg) return 0;
	c = calloc(1, sizeof *c);
	if (!c) return 0;
	cls = (*env)->GetObjectClass(env, cfg);
	c->cid = string_field(env, cfg, cls, "strcid");
	c->pwd = string_field(env, cfg, cls, "strpwd");
	c->hostid = string_field(env, cfg, cls, "strhostid");
	ip = (*env)->GetFieldID(env, cls, "self_addr_ip", "I");
	if (ip) c->self_ip = (*env)->GetIntField(env, cfg, ip);
	else (*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	c->fail = -1;

	pthread_mutex_lock(&g_mu);
	for (i = 0; i < MAX_CLIENTS; i++)
		if (!g_clients[i]) {
			id = c->id = CLIENT_BASE + i;
			g_clients[i] = c;
			break;
		}
	pthread_mutex_unlock(&g_mu);
	if (!id) client_free(c);
	return id;
}

CLIENT_NATIVE(ssudpSetRoute)(JNIEnv *env, jobject self, jint gobj, jint localip, jint remoteip, jint remotemask)
{
	client_t *c;
	int rc = -1;
	pthread_mutex_lock(&g_mu);
	if ((c = client_find(gobj)) != NULL) {
		c->route_local = localip;
		c->route_gw = remoteip;
		c->route_mask = remotemask;
		rc = 0;
	}
	pthread_mutex_unlock(&g_mu);
	return rc;
}

CLIENT_NATIVE(ssudpConnect)(JNIEnv *env, jobject self, jint gobj)
{
	char addr[300], *hello;
	char *cid, *pwd, *hostid;
	unsigned char ans[6];
	client_t *c;
	link_t *l;
	pthread_t th;
	pthread_attr_t attr;
	int old, ip, fd, n, i, slot = -1, id = 0, event = EV_HOST_OFFLINE;

	pthread_mutex_lock(&g_mu);
	c = client_find(gobj);
	if (!c) { pthread_mutex_unlock(&g_mu); return 0; }
	cid = strdup(c->cid);
	pwd = strdup(c->pwd);
	hostid = strdup(c->hostid);
	ip = c->self_ip;
	old = c->link;
	pthread_mutex_unlock(&g_mu);
	if (old) link_drop(old);    /* a client holds one link */

	fd = robot_addr(env, addr, sizeof addr) ? dial(addr) : -1;
	n = strlen(cid) + strlen(pwd) + strlen(hostid) + 64;
	hello = malloc(5 + n);
	if (fd >= 0 && hello) {
		n = snprintf((char *)hello + 5, n, "cid=%s\npwd=%s\nuuid=%s\nip=%u.%u.%u.%u\n", cid, pwd, hostid,
				ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
		hello[0] = K_HELLO;
		put_le32((unsigned char *)hello + 1, n);
		set_recv_timeout(fd, TIMEOUT_MS);
		if (send_all(fd, (unsigned char *)hello, 5 + n) == 0 && recv_all(fd, ans, 6) == 0
		    && ans[0] == K_ANSWER && get_le32(ans + 1) == 1)
			event = ans[5] == ANSWER_OK ? -1 : ans[5] == ANSWER_OFFLINE ? EV_HOST_OFFLINE
				: ans[5] == ANSWER_PASSWORD ? EV_CONNECT_PWD_ERROR : EV_CONNECT_ERROR;
		set_recv_timeout(fd, 0);
	}
	free(hello);
	free(cid);
	free(pwd);
	free(hostid);

	if (event != -1) {
		if (fd >= 0) close(fd);
		pthread_mutex_lock(&g_mu);
		if ((c = client_find(gobj)) != NULL && c->fail != event) {
			c->fail = event;
			client_event(c, event);
		}
		pthread_mutex_unlock(&g_mu);
		return 0;
	}

	l = calloc(1, sizeof *l);
	if (!l) { close(fd); return 0; }
	l->fd = fd;
	l->client = gobj;
	l->refs = 2;                /* the table and the reader thread */
	l->login = now_s();
	pthread_mutex_init(&l->mu, NULL);
	pthread_mutex_init(&l->txmu, NULL);
	pthread_cond_init(&l->cv, NULL);

	pthread_mutex_lock(&g_mu);
	c = client_find(gobj);
	for (i = 0; i < MAX_LINKS && c; i++)
		if (!g_links[i]) { slot = i; break; }
	if (slot >= 0) {
		do {                    /* next free id; ids wrap long before int overflow */
			id = g_next_link++;
			if (g_next_link >= 0x70000000) g_next_link = LINK_BASE;
		} while (link_find(id));
		l->id = id;
		g_links[slot] = l;
		c->link = id;
		c->fail = -1;
		client_event(c, EV_LINK_STS_CHANGE);
	}
	pthread_mutex_unlock(&g_mu);
	if (slot < 0) {             /* closed meanwhile, or too many links */
		close(fd);
		pthread_mutex_destroy(&l->mu);
		pthread_mutex_destroy(&l->txmu);
		pthread_cond_destroy(&l->cv);
		free(l);
		return 0;
	}

	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&th, &attr, link_reader, l) != 0) {
		link_mark_closed(l, 2);
		link_unref(l);          /* the reader's reference */
		link_drop(id);
		id = 0;
	}
	pthread_attr_destroy(&attr);
	return id;
}

CLIENT_NATIVE(ssudpDisconnect)(JNIEnv *env, jobject self, jint link)
{
	return link_drop(link);
}

CLIENT_NATIVE(ssudpClose)(JNIEnv *env, jobject self, jint gobj)
{
	client_t *c;
	int link = 0;

	pthread_mutex_lock(&g_mu);
	c = client_find(gobj);
	if (c) {
		g_clients[gobj - CLIENT_BASE] = NULL;
		link = c->link;
	}
	pthread_mutex_unlock(&g_mu);
	if (!c) return -1;
	if (link) link_drop(link);
	client_free(c);
	return 0;
}

CLIENT_NATIVE(ssudpSend)(JNIEnv *env, jobject self, jint link, jbyteArray buffer, jint len, jint flag)
{
	link_t *l;
	unsigned char *frame;
	jsize n;
	int rc;

	if (!buffer || len < 0) return -1;
	n = (*env)->GetArrayLength(env, buffer);
	if (len > n) len = n;       /* callers may name more bytes than the array holds: send what is there */
	l = link_ref(link);
	if (!l) return -1;
	frame = malloc(5 + (size_t)len);
	if (!frame) { link_unref(l); return -1; }
	(*env)->GetByteArrayRegion(env, buffer, 0, len, (jbyte *)frame + 5);
	rc = len ? link_send(l, K_STREAM, NULL, len, frame) : 0;
	if (!len) {
		pthread_mutex_lock(&l->mu);
		if (l->closed) rc = -1;
		pthread_mutex_unlock(&l->mu);
	}
	free(frame);
	link_unref(l);
	return rc;
}

/* blocks until stream bytes are there (returns how many were copied, at most len) or the link is
 * closed (-1); flag SS_NOWAIT returns 0 at once when nothing is there */
CLIENT_NATIVE(ssudpRecv)(JNIEnv *env, jobject self, jint link, jbyteArray buffer, jint offset, jint len, jint flag)
{
	link_t *l;
	jsize n;
	int rc;

	if (!buffer) return -1;
	n = (*env)->GetArrayLength(env, buffer);
	if (offset < 0 || len < 0 || offset > n) return -1;
	if (len > n - offset) len = n - offset;
	l = link_ref(link);
	if (!l) return -1;
	pthread_mutex_lock(&l->mu);
	while (!l->closed && l->rxend == l->rxoff && len > 0 && flag != SS_NOWAIT)
		pthread_cond_wait(&l->cv, &l->mu);
	if (l->closed == 2 || (l->closed && l->rxend == l->rxoff)) rc = -1;
	else {
		size_t avail = l->rxend - l->rxoff;
		rc = avail < (size_t)len ? (int)avail : len;
		(*env)->SetByteArrayRegion(env, buffer, offset, rc, (jbyte *)l->rx + l->rxoff);
		l->rxoff += rc;
		if (l->rxoff == l->rxend) l->rxoff = l->rxend = 0;
		pthread_cond_broadcast(&l->cv);
	}
	pthread_mutex_unlock(&l->mu);
	link_unref(l);
	return rc;
}

/* one datagram of the client's link into result (cut to length): its size; 0 when none is waiting;
 * -1 for an unknown client */
CLIENT_NATIVE(ssudpUdpRecv)(JNIEnv *env, jobject self, jint gobj, jbyteArray result, jint length, jint b)
{
	client_t *c;
	link_t *l = NULL;
	dgram *d = NULL;
	int rc = 0;

	pthread_mutex_lock(&g_mu);
	c = client_find(gobj);
	if (c && (l = link_find(c->link)) != NULL) l->refs++;
	pthread_mutex_unlock(&g_mu);
	if (!c) return -1;
	if (!l) return 0;
	pthread_mutex_lock(&l->mu);
	if (l->closed != 2 && (d = l->dhead) != NULL) {
		l->dhead = d->next;
		if (!l->dhead) l->dtail = NULL;
		l->dcount--;
	}
	pthread_mutex_unlock(&l->mu);
	link_unref(l);
	if (!d) return 0;
	if (result) {
		jsize n = (*env)->GetArrayLength(env, result);
		rc = d->len;
		if (rc > length) rc = length;
		if (rc > n) rc = n;
		if (rc < 0) rc = 0;
		(*env)->SetByteArrayRegion(env, result, 0, rc, (jbyte *)d->data);
	}
	free(d);
	return rc;
}

/* 8 bytes: 0-3 zero, 4-7 the event code (little-endian); returns 8, or 0 when there is no event */
CLIENT_NATIVE(ssudpGetEvent)(JNIEnv *env, jobject self, jint gobj, jbyteArray buffer, jint size, jint channel)
{
	client_t *c;
	unsigned char ev[8];
	int code = -1;

	if (!buffer || size < 8 || (*env)->GetArrayLength(env, buffer) < 8) return 0;
	pthread_mutex_lock(&g_mu);
	c = client_find(gobj);
	if (c && c->evcount > 0) {
		code = c->ev[c->evhead];
		c->evhead = (c->evhead + 1) % MAX_EVENTS;
		c->evcount--;
	}
	pthread_mutex_unlock(&g_mu);
	if (code < 0) return 0;
	memset(ev, 0, 4);
	put_le32(ev + 4, code);
	(*env)->SetByteArrayRegion(env, buffer, 0, 8, (jbyte *)ev);
	return 8;
}

/* the app passes its gObj here; a link handle works too */
CLIENT_NATIVE(ssudpGetLinkSts)(JNIEnv *env, jobject self, jint handle)
{
	client_t *c;
	link_t *l;
	int sts = LKSTS_IDLE;

	pthread_mutex_lock(&g_mu);
	c = client_of(handle);
	if (c && (l = link_find(c->link)) != NULL) {
		pthread_mutex_lock(&l->mu);
		if (!l->closed) sts = LKSTS_P2P_IDFOK;
		pthread_mutex_unlock(&l->mu);
	}
	pthread_mutex_unlock(&g_mu);
	return sts;
}

/* seconds since the current link was made, 0 without one */
CLIENT_NATIVE(ssudpGetLoginDate)(JNIEnv *env, jobject self, jint handle)
{
	client_t *c;
	link_t *l;
	int secs = 0;

	pthread_mutex_lock(&g_mu);
	c = client_of(handle);
	if (c && (l = link_find(c->link)) != NULL) secs = (int)(now_s() - l->login);
	pthread_mutex_unlock(&g_mu);
	return secs;
}

/* 0 = direct link (loopback), -1 = no link */
CLIENT_NATIVE(ssudpGetLinkMode)(JNIEnv *env, jobject self, jint handle)
{
	client_t *c;
	int mode = -1;

	pthread_mutex_lock(&g_mu);
	c = client_of(handle);
	if (c && link_find(c->link)) mode = 0;
	pthread_mutex_unlock(&g_mu);
	return mode;
}

/* drops the client's link (a blocked ssudpRecv returns -1, so the app connects again); -1 = unknown */
CLIENT_NATIVE(ssudpConnectReset)(JNIEnv *env, jobject self, jint handle)
{
	client_t *c;
	int link = 0, rc = -1;

	pthread_mutex_lock(&g_mu);
	c = client_of(handle);
	if (c) { link = c->link; c->fail = -1; rc = 0; }
	pthread_mutex_unlock(&g_mu);
	if (link) link_drop(link);
	return rc;
}

/* nothing in the app calls it; a known client accepts it (0), anything else gives -1 */
CLIENT_NATIVE(ssudpClientReConfig)(JNIEnv *env, jobject self, jint handle, jbyteArray strcfg, jbyteArray strcode)
{
	int rc;
	pthread_mutex_lock(&g_mu);
	rc = client_of(handle) ? 0 : -1;
	pthread_mutex_unlock(&g_mu);
	return rc;
}
