/*
 * Stand-in for the maker's video decoder in libssudp: the natives of
 * www.glinkwin.com.glink.decoder.FFmpeg. The robot stand-in streams its camera as JPEG pictures
 * (one picture per video frame, types 0x0E/0x0F/0x10); they are decoded with the system's libjpeg
 * into the caller's planes, tightly packed I420 (Y w*h at stride w, then U and V (w/2)*(h/2) at
 * stride w/2), at most 1920x1080.
 *
 * Return contract (ffmpegDecoderYUV and ffmpegDecoder; `end` is an end offset, not a length):
 *   -1                       bad handle, bad arguments or a broken picture (the caller resets)
 *   (status << 24) | next    start < next <= end; next == end once the input is used up
 *     status 0x00  no picture start in [start, end): everything consumed, nothing decoded
 *     status 0x01  a picture is in the planes (bitmap); next = just past its end marker
 *     status 0x02  the picture size changed (ffmpegGetSize gives it). For YUV the new picture is
 *                  already in the planes and next is past it; for a bitmap, which then has the old
 *                  size, next is where the picture starts, so the caller hands a bitmap of the new
 *                  size and calls again.
 * ffmpegGetSize gives (width << 16) | height of the last picture (or of New/Reset).
 */
#include "ssudp.h"

#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jpeglib.h>

#define FF_MAGIC 0x46466d70   /* "FFmp": tells a decoder from the library's other handles */
#define MAX_W 1920
#define MAX_H 1080
#define ST_NONE    0x00
#define ST_PICTURE 0x01
#define ST_SIZE    0x02

typedef struct {
	unsigned magic;
	int w, h;                /* size of the last picture, or the size asked for */
	unsigned char *ycc;      /* w*h*3 interleaved YCbCr of the last picture */
	size_t ycc_cap;
} decoder_t;

typedef struct {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
} jerr_t;

static void on_error(j_common_ptr cinfo)
{
	longjmp(((jerr_t *) cinfo->err)->jump, 1);
}

static void no_output(j_common_ptr cinfo)
{
	(void) cinfo;   /* warnings are counted (num_warnings), not printed */
}

static decoder_t *decoder_of(int handle)
{
	decoder_t *d = ssudp_handle_get(handle);
	return d && d->magic == FF_MAGIC ? d : NULL;
}

/* Offset of the first picture start (FF D8) in in[start, end), -1 if there is none. */
static int find_soi(const unsigned char *in, int start, int end)
{
	int i;
	for (i = start; i + 1 < end; i++)
		if (in[i] == 0xFF && in[i + 1] == 0xD8)
			return i;
	return -1;
}

/*
 * Decodes the picture at in[0, len) into d->ycc. Returns the bytes it used (through the end
 * marker), or -1 for a broken picture or one larger than MAX_W x MAX_H. *w, *h get its size.
 */
static int decode_jpeg(decoder_t *d, const unsigned char *in, int len, int *w, int *h)
{
	struct jpeg_decompress_struct cinfo;
	jerr_t jerr;
	int used;

	cinfo.err = jpeg_std_error(&jerr.pub);
	jerr.pub.error_exit = on_error;
	jerr.pub.output_message = no_output;
	if (setjmp(jerr.jump)) {
		jpeg_destroy_decompress(&cinfo);
		return -1;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_mem_src(&cinfo, in, (unsigned long) len);
	jpeg_read_header(&cinfo, TRUE);
	cinfo.out_color_space = JCS_YCbCr;
	jpeg_start_decompress(&cinfo);
	if (cinfo.output_width < 2 || cinfo.output_height < 2 || cinfo.output_width > MAX_W
			|| cinfo.output_height > MAX_H || cinfo.output_components != 3) {
		jpeg_destroy_decompress(&cinfo);
		return -1;
	}
	{
		size_t need = (size_t) cinfo.output_width * cinfo.output_height * 3;
		if (need > d->ycc_cap) {
			unsigned char *p = realloc(d->ycc, need);
			if (!p) {
				jpeg_destroy_decompress(&cinfo);
				return -1;
			}
			d->ycc = p;
			d->ycc_cap = need;
		}
	}
	while (cinfo.output_scanline < cinfo.output_height) {
		JSAMPROW row = d->ycc + (size_t) cinfo.output_scanline * cinfo.output_width * 3;
		jpeg_read_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_decompress(&cinfo);
	*w = (int) cinfo.output_width;
	*h = (int) cinfo.output_height;
	used = len - (int) cinfo.src->bytes_in_buffer;
	/* a picture cut short or with broken data comes out with warnings: not a picture */
	if (jerr.pub.num_warnings > 0)
		used = -1;
	jpeg_destroy_decompress(&cinfo);
	return used;
}

/* d->ycc (w x h) as I420 into the planes; U and V average each 2x2 block. */
static void to_i420(const decoder_t *d, int w, int h, jbyte *y, jbyte *u, jbyte *v)
{
	int cw = w / 2, ch = h / 2, i, j;
	for (i = 0; i < w * h; i++)
		y[i] = (jbyte) d->ycc[(size_t) i * 3];
	for (j = 0; j < ch; j++) {
		for (i = 0; i < cw; i++) {
			const unsigned char *a = d->ycc + ((size_t) (2 * j) * w + 2 * i) * 3;
			const unsigned char *b = a + (size_t) w * 3;
			u[j * cw + i] = (jbyte) ((a[1] + a[4] + b[1] + b[4] + 2) / 4);
			v[j * cw + i] = (jbyte) ((a[2] + a[5] + b[2] + b[5] + 2) / 4);
		}
	}
}

/* Checks handle and range; copies in[start, end) out of Java. Returns NULL (and sets *err). */
static jbyte *input(JNIEnv *env, decoder_t *d, jbyteArray in, jint start, jint end, int *err)
{
	jbyte *buf;
	*err = -1;
	if (!d || !in || start < 0 || end <= start || end > 0xFFFFFF || end > (*env)->GetArrayLength(env, in))
		return NULL;
	buf = malloc((size_t) (end - start));
	if (!buf)
		return NULL;
	(*env)->GetByteArrayRegion(env, in, start, end - start, buf);
	*err = 0;
	return buf;
}

SSUDP_NATIVE(decoder_FFmpeg, ffmpegNew)(JNIEnv *env, jobject self, jint w, jint h)
{
	decoder_t *d;
	int id;
	if (w <= 0 || h <= 0 || w > MAX_W || h > MAX_H)
		return 0;
	d = calloc(1, sizeof *d);
	if (!d)
		return 0;
	d->magic = FF_MAGIC;
	d->w = w;
	d->h = h;
	id = ssudp_handle_put(d);
	if (!id)
		free(d);
	return id;
}

SSUDP_NATIVE(decoder_FFmpeg, ffmpegFree)(JNIEnv *env, jobject self, jint handle)
{
	decoder_t *d = decoder_of(handle);
	if (!d)
		return -1;
	ssudp_handle_take(handle);
	d->magic = 0;
	free(d->ycc);
	free(d);
	return 0;
}

SSUDP_NATIVE(decoder_FFmpeg, ffmpegReset)(JNIEnv *env, jobject self, jint handle, jint w, jint h)
{
	decoder_t *d = decoder_of(handle);
	if (!d || w <= 0 || h <= 0 || w > MAX_W || h > MAX_H)
		return -1;
	d->w = w;
	d->h = h;
	return 0;
}

SSUDP_NATIVE(decoder_FFmpeg, ffmpegGetSize)(JNIEnv *env, jobject self, jint handle)
{
	decoder_t *d = decoder_of(handle);
	return d ? (d->w << 16) | d->h : -1;
}

SSUDP_NATIVE(decoder_FFmpeg, ffmpegDecoderYUV)(JNIEnv *env, jobject self, jint handle, jbyteArray in,
		jint start, jint end, jbyteArray y, jbyteArray u, jbyteArray v)
{
	decoder_t *d = decoder_of(handle);
	int err, soi, used, w = 0, h = 0, status;
	jbyte *buf = input(env, d, in, start, end, &err);
	if (err)
		return -1;
	soi = find_soi((unsigned char *) buf, 0, end - start);
	if (soi < 0) {
		free(buf);
		return (ST_NONE << 24) | end;
	}
	used = decode_jpeg(d, (unsigned char *) buf + soi, end - start - soi, &w, &h);
	free(buf);
	if (used <= 0 || !y || !u || !v || (*env)->GetArrayLength(env, y) < w * h
			|| (*env)->GetArrayLength(env, u) < (w / 2) * (h / 2)
			|| (*env)->GetArrayLength(env, v) < (w / 2) * (h / 2))
		return -1;
	{
		jbyte *py = (*env)->GetPrimitiveArrayCritical(env, y, NULL);
		jbyte *pu = py ? (*env)->GetPrimitiveArrayCritical(env, u, NULL) : NULL;
		jbyte *pv = pu ? (*env)->GetPrimitiveArrayCritical(env, v, NULL) : NULL;
		if (pv)
			to_i420(d, w, h, py, pu, pv);
		if (pv) (*env)->ReleasePrimitiveArrayCritical(env, v, pv, 0);
		if (pu) (*env)->ReleasePrimitiveArrayCritical(env, u, pu, 0);
		if (py) (*env)->ReleasePrimitiveArrayCritical(env, y, py, 0);
		if (!pv)
			return -1;
	}
	status = (w != d->w || h != d->h) ? ST_SIZE : ST_PICTURE;
	d->w = w;
	d->h = h;
	return (status << 24) | (start + soi + used);
}

/* The picture as ARGB_8888 through Bitmap.setPixels (the bitmap must have the picture's size). */
SSUDP_NATIVE(decoder_FFmpeg, ffmpegDecoder)(JNIEnv *env, jobject self, jint handle, jbyteArray in,
		jint start, jint end, jobject bitmap)
{
	decoder_t *d = decoder_of(handle);
	int err, soi, used, w = 0, h = 0, bw, bh, i;
	jclass cls;
	jmethodID getw, geth, setpixels;
	jintArray pixels;
	jint *argb;
	jbyte *buf = input(env, d, in, start, end, &err);
	if (err)
		return -1;
	soi = find_soi((unsigned char *) buf, 0, end - start);
	if (soi < 0) {
		free(buf);
		return (ST_NONE << 24) | end;
	}
	used = decode_jpeg(d, (unsigned char *) buf + soi, end - start - soi, &w, &h);
	free(buf);
	if (used <= 0 || !bitmap)
		return -1;
	cls = (*env)->GetObjectClass(env, bitmap);
	getw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	geth = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	setpixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	if (!getw || !geth || !setpixels)
		return -1;
	bw = (*env)->CallIntMethod(env, bitmap, getw);
	bh = (*env)->CallIntMethod(env, bitmap, geth);
	if (w != d->w || h != d->h || w != bw || h != bh) {
		d->w = w;
		d->h = h;
		return (ST_SIZE << 24) | (start + soi);
	}
	pixels = (*env)->NewIntArray(env, w * h);
	argb = pixels ? malloc(sizeof(jint) * (size_t) w * h) : NULL;
	if (!argb)
		return -1;
	for (i = 0; i < w * h; i++) {
		const unsigned char *p = d->ycc + (size_t) i * 3;
		int yy = p[0], cb = p[1] - 128, cr = p[2] - 128;
		int r = yy + (91881 * cr >> 16), g = yy - ((22554 * cb + 46802 * cr) >> 16), b = yy + (116130 * cb >> 16);
		r = r < 0 ? 0 : r > 255 ? 255 : r;
		g = g < 0 ? 0 : g > 255 ? 255 : g;
		b = b < 0 ? 0 : b > 255 ? 255 : b;
		argb[i] = (jint) (0xFF000000u | (unsigned) r << 16 | (unsigned) g << 8 | (unsigned) b);
	}
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, argb);
	free(argb);
	(*env)->CallVoidMethod(env, bitmap, setpixels, pixels, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
	if ((*env)->ExceptionCheck(env))
		return -1;
	return (ST_PICTURE << 24) | (start + soi + used);
}
