package www.glinkwin.com.glink.common;

/**
 * Conversions between Java integers and the link's byte order. Every multi-byte integer on the
 * wire is little-endian: a stream header written by int2byte((len << 8) | tag, buf, 0) has the tag
 * in byte 0 and the 24-bit length in bytes 1..3.
 */
public class JCType {

	/** 32-bit little-endian signed int at b[off..off+3]. */
	public static int byte2int(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/** Writes v little-endian into b[off..off+3]. */
	public static void int2byte(int v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static int ubyteToInt(byte b) {
		return b & 0xff;
	}

	/** Unsigned 32-bit little-endian value at b[off..off+3]. */
	public static long byte2uint2long(byte[] b, int off) {
		return uint2ulong(byte2int(b, off));
	}

	/** 64-bit little-endian value at b[off..off+7]. */
	public static long byte2long(byte[] b, int off) {
		return byte2uint2long(b, off) | (long) byte2int(b, off + 4) << 32;
	}

	public static long uint2ulong(int v) {
		return v & 0xffffffffL;
	}
}
