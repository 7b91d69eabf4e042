package standin.robot;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the robot's extension port and its 433 MHz radio: frames 0x81 (extension commands)
 * and 0x80 (text the robot passes on). None is answered; each is logged as the robot read it.
 *
 * A 0x81 payload that starts with [op, 0x43, 0x08, 0xA5] is a 433 MHz accessory command: op 0x30
 * sends a code (24 bits: bytes 4, 5 and the high nibble of byte 6; the low nibble is the key),
 * 0x31 learns an accessory (int32 LE code, then its name), 0x32 forgets one (int32 LE code). The
 * robot keeps the learnt accessories' names under the code bits a send carries, and names them in
 * its log. Any other 0x81 payload is logged as bytes.
 */
final class Accessories {
	static final int TRANSMIT = 0x80, EXTENSION = 0x81;
	static final int OP_SEND = 0x30, OP_ADD = 0x31, OP_DELETE = 0x32;

	private Accessories() {
	}

	static void install(final Robot r) {
		final Map<Integer, String> learnt = new ConcurrentHashMap<>();
		r.onFrame(TRANSMIT, (link, type, p) -> r.log("transmit " + new String(p, StandardCharsets.UTF_8)));
		r.onFrame(EXTENSION, (link, type, p) -> {
			boolean radio = p.length >= 4 && (p[1] & 0xff) == 0x43 && (p[2] & 0xff) == 0x08 && (p[3] & 0xff) == 0xa5;
			int op = radio ? p[0] & 0xff : -1;
			if (op == OP_SEND && p.length == 7) {
				int code = (p[4] & 0xff) | (p[5] & 0xff) << 8 | (p[6] & 0xf0) << 16;
				String name = learnt.get(code);
				r.log(String.format("433 send code 0x%06x key %d%s", code, p[6] & 0x0f, name == null ? "" : " (" + name + ")"));
			} else if ((op == OP_ADD && p.length >= 8) || (op == OP_DELETE && p.length == 8)) {
				int code = (p[4] & 0xff) | (p[5] & 0xff) << 8 | (p[6] & 0xff) << 16 | (p[7] & 0xff) << 24;
				if (op == OP_ADD) {
					String name = new String(p, 8, p.length - 8, StandardCharsets.UTF_8);
					learnt.put(code & 0x00f0ffff, name);
					r.log(String.format("433 add code 0x%x %s", code, name));
				} else {
					String name = learnt.remove(code & 0x00f0ffff);
					r.log(String.format("433 delete code 0x%x%s", code, name == null ? " (not learnt)" : " (" + name + ")"));
				}
			} else {
				StringBuilder hex = new StringBuilder();
				for (byte b : p)
					hex.append(String.format("%02x", b & 0xff));
				r.log("extension " + p.length + " bytes " + hex
						+ (p.length == 4 ? " (int " + ((p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16 | p[3] << 24) + ")" : ""));
			}
		});
	}
}
