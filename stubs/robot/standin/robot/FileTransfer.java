package standin.robot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Stand-in for the robot's file transfer service (the app's SSUDPFtp), on the robot's real folder
 * ({@link Robot#file}, standing for /mnt/UDISK). Frames [tag][24-bit length][flag:1][token:4 LE][data]:
 * <ul>
 * <li>0x29 path: one 0x2A per entry [fid:4][isdir:4][ctime:4][size:8][name\0], then 0x2D; 0x2C when
 * the path does not exist (or is outside /mnt/UDISK), 0x2B when it is not a directory.</li>
 * <li>0x30 path: 0x31 frames with the request's token: 0x04 FILEINFO [ctime:4][size:8], 0x02 FILEDATA
 * chunks, 0x01 COMPLETE; or an error 0x41 no such file, 0x42 is a directory, 0x43 read error. 0x33
 * cancels the link's running download.</li>
 * <li>0x39 (flag = overwrite) path: 0x38 0x03 READY, then 0x3A data and 0x3B end give 0x38 0x01
 * COMPLETE; errors 0x41 no such folder, 0x42 is a directory, 0x44 exists (no overwrite), 0x43 write
 * error. 0x3C cancels the link's upload.</li>
 * <li>0x2E command text: run by the robot's shell ({@link Commands}), its output sent back as 0x2F.</li>
 * </ul>
 * Downloads are sent from a thread of their own at {@link #RATE} bytes a second, about what the
 * robot's Wi-Fi link carries: each chunk arrives when its bytes have had their time on the link.
 */
final class FileTransfer {
	static final int LS = 0x29, LS_ENTRY = 0x2A, LS_BADPATH = 0x2B, LS_NOPATH = 0x2C, LS_END = 0x2D;
	static final int CMD = 0x2E, CMD_ACK = 0x2F;
	static final int GET = 0x30, GET_ACK = 0x31, GET_CANCEL = 0x33;
	static final int PUT_ACK = 0x38, PUT = 0x39, PUT_DATA = 0x3A, PUT_END = 0x3B, PUT_CANCEL = 0x3C;
	static final int COMPLETE = 0x01, DATA = 0x02, READY = 0x03, FILEINFO = 0x04;
	static final int ERR_NOFILE = 0x41, ERR_ISDIR = 0x42, ERR_IO = 0x43, ERR_EXISTS = 0x44;
	static final int CHUNK = 64 * 1024;
	static final long RATE = 512 * 1024;

	private FileTransfer() {
	}

	static void install(final Robot r) {
		r.quiet(LS_ENTRY);
		r.quiet(GET_ACK);
		r.quiet(PUT_DATA);
		r.onFrame(LS, (link, type, p) -> list(r, link, text(p, 0)));
		r.onFrame(GET, (link, type, p) -> {
			stopDownload(link);
			Download d = new Download(r, link, token(p), text(p, 5));
			link.attrs.put("ftp.download", d);
			Thread t = new Thread(d, "robot-ftp-download");
			t.setDaemon(true);
			t.start();
		});
		r.onFrame(GET_CANCEL, (link, type, p) -> stopDownload(link));
		r.onFrame(PUT, (link, type, p) -> upload(r, link, p[0] != 0, token(p), text(p, 5)));
		r.onFrame(PUT_DATA, (link, type, p) -> {
			Upload u = (Upload) link.attrs.get("ftp.upload");
			if (u != null && u.token == token(p)) {
				try {
					u.out.write(p, 5, p.length - 5);
				} catch (IOException e) {
					u.drop();
					link.attrs.remove("ftp.upload");
					reply(link, PUT_ACK, ERR_IO, u.token);
				}
			}
		});
		r.onFrame(PUT_END, (link, type, p) -> {
			Upload u = (Upload) link.attrs.get("ftp.upload");
			if (u == null || u.token != token(p))
				return;
			link.attrs.remove("ftp.upload");
			try {
				u.out.close();
				Files.move(u.temp.toPath(), u.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				r.log("uploaded " + u.path + " (" + u.target.length() + " bytes)");
				reply(link, PUT_ACK, COMPLETE, u.token);
			} catch (IOException e) {
				u.drop();
				r.log("upload failed " + u.path + ": " + e);
				reply(link, PUT_ACK, ERR_IO, u.token);
			}
		});
		r.onFrame(PUT_CANCEL, (link, type, p) -> {
			Upload u = (Upload) link.attrs.remove("ftp.upload");
			if (u != null) {
				u.drop();
				r.log("upload cancelled " + u.path);
			}
		});
		r.onFrame(CMD, (link, type, p) -> {
			String out = r.answer(link, text(p, 0));
			link.sendFrame(CMD_ACK, (out == null ? "" : out).getBytes(StandardCharsets.UTF_8));
		});
	}

	private static void list(Robot r, Link link, String path) throws IOException {
		File dir = r.file(path);
		if (dir == null || !dir.exists()) {
			r.log("list " + path + ": no such path");
			link.sendFrame(LS_NOPATH, new byte[0]);
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			r.log("list " + path + ": not a directory");
			link.sendFrame(LS_BADPATH, new byte[0]);
			return;
		}
		Arrays.sort(files);
		int fid = 0;
		for (File f : files) {
			byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
			byte[] e = new byte[20 + name.length + 1];
			putLe(e, 0, ++fid, 4);
			putLe(e, 4, f.isDirectory() ? 1 : 0, 4);
			putLe(e, 8, f.lastModified() / 1000, 4);
			String[] inside = f.list();
			putLe(e, 12, f.isDirectory() ? (inside == null ? 0 : inside.length) : f.length(), 8);
			System.arraycopy(name, 0, e, 20, name.length);
			link.sendFrame(LS_ENTRY, e);
		}
		link.sendFrame(LS_END, new byte[0]);
		r.log("listed " + path + " (" + files.length + " entries)");
	}

	private static void stopDownload(Link link) {
		Download d = (Download) link.attrs.remove("ftp.download");
		if (d != null)
			d.cancel();
	}

	/** One download on one link, sent from its own thread. */
	private static final class Download implements Runnable {
		final Robot r;
		final Link link;
		final int token;
		final String path;
		volatile boolean cancelled;

		Download(Robot r, Link link, int token, String path) {
			this.r = r;
			this.link = link;
			this.token = token;
			this.path = path;
		}

		void cancel() {
			cancelled = true;
		}

		public void run() {
			File f = r.file(path);
			try {
				if (f == null || !f.exists()) {
					r.log("download " + path + ": no such file");
					reply(link, GET_ACK, ERR_NOFILE, token);
					return;
				}
				if (f.isDirectory()) {
					r.log("download " + path + ": is a directory");
					reply(link, GET_ACK, ERR_ISDIR, token);
					return;
				}
				long size = f.length();
				byte[] info = new byte[12];
				putLe(info, 0, f.lastModified() / 1000, 4);
				putLe(info, 4, size, 8);
				reply(link, GET_ACK, FILEINFO, token, info, info.length);
				r.log("download " + path + " (" + size + " bytes)");
				long start = System.nanoTime(), sent = 0;
				try (InputStream in = new FileInputStream(f)) {
					byte[] chunk = new byte[CHUNK];
					for (int n; (n = in.read(chunk)) > 0; ) {
						if (cancelled) {
							r.log("download cancelled " + path);
							return;
						}
						sent += n;
						long due = start + sent * 1000_000_000L / RATE - System.nanoTime();
						if (due > 0)   // the chunk's time on the link
							Thread.sleep(due / 1000_000, (int) (due % 1000_000));
						reply(link, GET_ACK, DATA, token, chunk, n);
					}
				} catch (IOException e) {
					r.log("download " + path + ": " + e);
					reply(link, GET_ACK, ERR_IO, token);
					return;
				}
				r.log("download done " + path);
				reply(link, GET_ACK, COMPLETE, token);
			} catch (IOException | InterruptedException e) {
				// the link closed
			} finally {
				link.attrs.remove("ftp.download", this);
			}
		}
	}

	private static void upload(Robot r, Link link, boolean overwrite, int token, String path) throws IOException {
		Upload old = (Upload) link.attrs.remove("ftp.upload");
		if (old != null)
			old.drop();
		File f = r.file(path);
		int error = f == null || !f.getParentFile().isDirectory() ? ERR_NOFILE
				: f.isDirectory() ? ERR_ISDIR : f.exists() && !overwrite ? ERR_EXISTS : 0;
		if (error != 0) {
			r.log(String.format("upload %s refused (0x%02X)", path, error));
			reply(link, PUT_ACK, error, token);
			return;
		}
		File temp = File.createTempFile("upload", ".part");
		final Upload u = new Upload(token, path, f, temp, new FileOutputStream(temp));
		link.attrs.put("ftp.upload", u);
		link.onClose(() -> {
			if (link.attrs.remove("ftp.upload", u))
				u.drop();
		});
		reply(link, PUT_ACK, READY, token);
	}

	/** One upload on one link: written to a temporary file, moved into place at its end. */
	private static final class Upload {
		final int token;
		final String path;
		final File target, temp;
		final OutputStream out;

		Upload(int token, String path, File target, File temp, OutputStream out) {
			this.token = token;
			this.path = path;
			this.target = target;
			this.temp = temp;
			this.out = out;
		}

		void drop() {
			try {
				out.close();
			} catch (IOException ignored) {
			}
			temp.delete();
		}
	}

	private static void reply(Link link, int type, int code, int token) throws IOException {
		reply(link, type, code, token, null, 0);
	}

	/** Sends [code][token][data] as a frame of the type. */
	private static void reply(Link link, int type, int code, int token, byte[] data, int n) throws IOException {
		byte[] p = new byte[5 + n];
		p[0] = (byte) code;
		putLe(p, 1, token, 4);
		if (n > 0)
			System.arraycopy(data, 0, p, 5, n);
		link.sendFrame(type, p);
	}

	private static int token(byte[] p) {
		return p.length < 5 ? 0 : (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
	}

	/** The zero-terminated text from off. */
	private static String text(byte[] p, int off) {
		int end = off;
		while (end < p.length && p[end] != 0)
			end++;
		return new String(p, Math.min(off, p.length), Math.max(0, end - off), StandardCharsets.UTF_8);
	}

	private static void putLe(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}
}
