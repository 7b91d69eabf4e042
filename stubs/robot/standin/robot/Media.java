package standin.robot;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for what the robot's camera leaves on its disk: photos in its camphoto folder
 * (JPEG, named yyyyMMddHHmmss[n].jpg) and recordings in its camvideo folder (MP4 named
 * yyyyMMddHHmmss.mp4, holding one Motion-JPEG video track). The pictures are drawn here (a scene
 * with a moving ball over sensor noise) and encoded with the JDK's ImageIO; the MP4 boxes
 * (ftyp, mdat, moov with mvhd and the track's tables) are written here.
 */
public final class Media {
	public static final int WIDTH = 640, HEIGHT = 360, FPS = 2;

	private Media() {
	}

	/** The robot's disk gets photos taken a minute apart and 10 s recordings ten minutes apart, up to now. */
	public static void seed(Robot r, int photos, int recordings) throws IOException {
		long now = System.currentTimeMillis();
		for (int i = photos; i > 0; i--)
			takePhoto(r, new Date(now - i * 60_000L));
		for (int i = recordings; i > 0; i--)
			record(r, new Date(now - i * 600_000L), 10);
	}

	/** The robot takes a photo at the given time; returns its file. */
	public static File takePhoto(Robot r, Date when) throws IOException {
		File f = new File(r.camPhotoDir(), new SimpleDateFormat("yyyyMMddHHmmss").format(when) + "[0].jpg");
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(picture(when.getTime(), 0));
		}
		r.log("took photo " + f.getName());
		return f;
	}

	/** The robot's recording of the given length, started at the given time; returns its file. */
	public static File record(Robot r, Date when, int seconds) throws IOException {
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < seconds * FPS; i++)
			frames.add(picture(when.getTime(), i));
		File f = new File(r.recordingsDir(), new SimpleDateFormat("yyyyMMddHHmmss").format(when) + ".mp4");
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(mp4(frames, FPS, WIDTH, HEIGHT));
		}
		r.log("recorded " + f.getName() + " (" + seconds + " s)");
		return f;
	}

	/** Frame i of a scene seeded by seed, as JPEG. */
	static byte[] picture(long seed, int i) throws IOException {
		BufferedImage im = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Random rnd = new Random(seed);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rnd.nextInt(0x1000000)).darker());
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(new Color(rnd.nextInt(0x1000000)).brighter());
		g.fillOval((rnd.nextInt(WIDTH / 2) + i * 24) % (WIDTH - 120), HEIGHT / 3, 120, 120);
		g.dispose();
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				int v = im.getRGB(x, y), rgb = 0;
				for (int shift = 16; shift >= 0; shift -= 8)
					rgb |= Math.min(255, (v >> shift & 255) + rnd.nextInt(40)) << shift;
				im.setRGB(x, y, rgb);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return out.toByteArray();
	}

	/** An MP4 file (ISO base media) with one Motion-JPEG track of the frames, fps frames a second. */
	static byte[] mp4(List<byte[]> frames, int fps, int width, int height) throws IOException {
		int n = frames.size(), delta = 1000 / fps, duration = n * delta;
		byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), i32(0x200),
				"isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			data.write(f);
			sizes.write(i32(f.length));
		}
		byte[] mdat = box("mdat", data.toByteArray());
		byte[] matrix = cat(i32(0x10000), new byte[12], i32(0x10000), new byte[12], i32(0x40000000));
		byte[] mvhd = box("mvhd", new byte[12], i32(1000), i32(duration), i32(0x10000), i16(0x100), new byte[10],
				matrix, new byte[24], i32(2));
		byte[] tkhd = box("tkhd", i32(3), new byte[8], i32(1), new byte[4], i32(duration), new byte[16], matrix,
				i32(width << 16), i32(height << 16));
		byte[] mdhd = box("mdhd", new byte[12], i32(1000), i32(duration), i16(0x55c4), new byte[2]);
		byte[] hdlr = box("hdlr", new byte[8], "vide".getBytes(StandardCharsets.US_ASCII), new byte[12],
				"VideoHandler\0".getBytes(StandardCharsets.US_ASCII));
		byte[] esds = box("esds", new byte[4], new byte[] {3, 21, 0, 1, 0, 4, 13, 0x6C, 0x11}, new byte[11],
				new byte[] {6, 1, 2});
		byte[] mp4v = box("mp4v", new byte[6], i16(1), new byte[16], i16(width), i16(height), i32(0x480000),
				i32(0x480000), new byte[4], i16(1), new byte[32], i16(0x18), i16(0xffff), esds);
		byte[] stbl = box("stbl",
				box("stsd", new byte[4], i32(1), mp4v),
				box("stts", new byte[4], i32(1), i32(n), i32(delta)),
				box("stsc", new byte[4], i32(1), i32(1), i32(n), i32(1)),
				box("stsz", new byte[4], i32(0), i32(n), sizes.toByteArray()),
				box("stco", new byte[4], i32(1), i32(ftyp.length + 8)));
		byte[] minf = box("minf", box("vmhd", i32(1), new byte[8]),
				box("dinf", box("dref", new byte[4], i32(1), box("url ", i32(1)))), stbl);
		byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
		return cat(ftyp, mdat, moov);
	}

	private static byte[] box(String type, byte[]... parts) throws IOException {
		byte[] body = cat(parts);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(8 + body.length);
		d.write(type.getBytes(StandardCharsets.US_ASCII));
		d.write(body);
		return out.toByteArray();
	}

	private static byte[] cat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p);
		return out.toByteArray();
	}

	private static byte[] i32(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	private static byte[] i16(int v) {
		return new byte[] {(byte) (v >> 8), (byte) v};
	}
}
