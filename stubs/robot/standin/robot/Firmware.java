package standin.robot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the robot's firmware receiver: a package pushed by the app (SSUDPUpdate). Frame
 * 0x70 announces it (payload 276 bytes: int32 LE package length, 16 signature bytes, 256 bytes of
 * "key:value\n" lines naming the package), 0x71 frames carry its bytes. The robot stores them as
 * /mnt/UDISK/upgrade/&lt;signature hex&gt;.tar.zip and checks the length: 0x72 answers a fault (a bad
 * header, data without a header, more bytes than announced), 0x73 a package received whole, and 0x74
 * follows once it is installed: the robot's identity then carries the package's "app ver".
 */
final class Firmware {
	static final int HEADER = 0x70, DATA = 0x71, ERROR = 0x72, RECEIVED = 0x73, UPDATED = 0x74;
	static final int HEADER_LENGTH = 276;
	private static final String STATE = "firmware";

	private final String sign, info;
	private final long length;
	private final File file;
	private final OutputStream out;
	private long received;

	private Firmware(String sign, String info, long length, File file) throws IOException {
		this.sign = sign;
		this.info = info;
		this.length = length;
		this.file = file;
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot make " + dir);
		out = new FileOutputStream(file);
	}

	private Firmware() {
		sign = info = null;
		length = 0;
		file = null;
		out = null;
	}

	static void install(final Robot r) {
		r.quiet(DATA);
		r.onFrame(HEADER, (link, type, payload) -> {
			drop(link);
			if (payload.length != HEADER_LENGTH) {
				refuse(r, link, "firmware header of " + payload.length + " bytes, not " + HEADER_LENGTH);
				return;
			}
			long length = (payload[0] & 0xff) | (payload[1] & 0xff) << 8 | (payload[2] & 0xff) << 16
					| (long) (payload[3] & 0xff) << 24;
			StringBuilder sign = new StringBuilder();
			for (int i = 4; i < 20; i++)
				sign.append(String.format("%02x", payload[i] & 0xff));
			int end = 20;
			while (end < HEADER_LENGTH && payload[end] != 0)
				end++;
			String info = new String(payload, 20, end - 20, StandardCharsets.UTF_8);
			if (length <= 0) {
				refuse(r, link, "firmware of length " + length);
				return;
			}
			File file = r.file(Robot.DISK_ROOT + "/upgrade/" + sign + ".tar.zip");
			link.attrs.put(STATE, new Firmware(sign.toString(), info, length, file));
			link.onClose(() -> drop(link));
			r.log("firmware announced: " + sign + ", " + length + " bytes, " + info.trim().replace('\n', ','));
		});
		r.onFrame(DATA, (link, type, payload) -> {
			Object state = link.attrs.get(STATE);
			if (state == null) {
				refuse(r, link, "firmware data without a header");
				return;
			}
			Firmware f = (Firmware) state;
			if (f.out == null)   // refused
				return;
			f.received += payload.length;
			if (f.received > f.length) {
				drop(link);
				refuse(r, link, "firmware longer than announced: " + f.received + " of " + f.length + " bytes");
				return;
			}
			f.out.write(payload);
			if (f.received < f.length)
				return;
			f.out.close();
			link.attrs.remove(STATE);
			r.log("firmware received: " + f.length + " bytes in /mnt/UDISK/upgrade/" + f.file.getName());
			link.sendFrame(RECEIVED, null);
			Matcher ver = Pattern.compile("(?m)^app ver:(.*)$").matcher(f.info);
			String version = ver.find() ? ver.group(1).trim() : null;
			if (version != null)
				r.setIdentity(r.identity().replaceFirst("(?m)^app ver:.*$", "app ver:" + version));
			r.log("firmware installed: app ver " + version);
			link.sendFrame(UPDATED, null);
		});
	}

	/** Answers 0x72; the rest of that package (its 0x71 frames) is then ignored. */
	private static void refuse(Robot r, Link link, String why) throws IOException {
		link.attrs.put(STATE, new Firmware());
		r.log(why);
		link.sendText(ERROR, why);
	}

	/** Ends a package in progress on the link: its unfinished file is deleted. */
	private static void drop(Link link) {
		Object state = link.attrs.remove(STATE);
		if (state instanceof Firmware && ((Firmware) state).out != null) {
			Firmware f = (Firmware) state;
			try {
				f.out.close();
			} catch (IOException ignored) {
			}
			f.file.delete();
		}
	}
}
