package standin.robot;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the robot playing its own recordings back to the app over the link (stream 0x50,
 * the app's SYWNetMedia): the list of recordings with their time spans, opening one, and its
 * pictures read from a time or from a position, up to the end of the file.
 *
 * Every message is [0x50][24-bit length][cmd LE32][fid LE32][a LE32][b LE32], the app's first:
 *   0x12 list           one 0x13 [fid][start][end] per recording, oldest first (times in seconds
 *                       since 1970), then 0x14; 0x15 when the folder cannot be read
 *   0x0F open [fid]     0x11 [fid], or 0x10 when there is no such recording; fid 0 with a time in a
 *                       opens the recording that holds that time
 *   0x29 [fid][time][n] reads n pictures from the first at or after the time
 *   0x23 [fid][pos][n]  reads n pictures from picture pos (0 the first)
 *   0x22 [fid]          closes the recording, ending what is still being sent
 * A read sends the pictures, each 0x27 [fid][pos][(count << 16) | index] + [chunk id "00db"]
 * [length LE32][JPEG], count being the pictures this read sends; before the first picture of each
 * second, 0x2A [fid][time of that second]. A read from past the last picture gets 0x25 (end of
 * file), one of a recording not open 0x24.
 *
 * The recordings are the robot's MP4 files of JPEG pictures in its recordings folder
 * ({@link Robot#recordingsDir}), each named after its start (yyyyMMddHHmmss.mp4, the robot's
 * local time); jcodec reads them. The list's fids (1, 2, ...) hold on the link until the next list.
 */
final class Playback {
	static final int TAG = 0x50;
	static final int OPEN = 0x0F, OPEN_ERR = 0x10, OPEN_OK = 0x11, LIST = 0x12, LIST_DATA = 0x13, LIST_OK = 0x14,
			LIST_ERR = 0x15, CLOSE = 0x22, READ = 0x23, READ_ERR = 0x24, EOF = 0x25, PICTURE = 0x27, READ_BY_TIME = 0x29,
			TIME = 0x2A;
	private static final String STATE = "playback";

	private final Robot robot;
	private final Link link;
	/** The last list's recordings, fid i + 1 at index i. */
	private final List<File> listed = new ArrayList<>();
	private Recording open;
	/** What is being sent: a new read or a close ends the one before. */
	private Thread sending;

	private Playback(Robot robot, Link link) {
		this.robot = robot;
		this.link = link;
	}

	static void install(final Robot r) {
		r.quiet(TAG);
		r.onFrame(TAG, (link, type, p) -> {
			if (p.length < 16)
				return;
			Playback pb;
			synchronized (link.attrs) {
				pb = (Playback) link.attrs.get(STATE);
				if (pb == null) {
					pb = new Playback(r, link);
					link.attrs.put(STATE, pb);
					final Playback closing = pb;
					link.onClose(closing::close);
				}
			}
			pb.handle(Camera.le32(p, 0), Camera.le32(p, 4), Camera.le32(p, 8), Camera.le32(p, 12));
		});
	}

	private synchronized void handle(int cmd, int fid, int a, int b) throws IOException {
		switch (cmd) {
			case LIST:
				list();
				break;
			case OPEN:
				open(fid, a & 0xffffffffL);
				break;
			case READ_BY_TIME:
			case READ:
				if (open == null || open.fid != fid) {
					send(READ_ERR, fid, 0, 0, null);
					break;
				}
				int from = cmd == READ ? a : open.pictureAt(a & 0xffffffffL);
				read(open, Math.max(0, from), b);
				break;
			case CLOSE:
				close();
				break;
			default:
				robot.log(String.format("playback: unknown command 0x%02X", cmd));
		}
	}

	private void list() throws IOException {
		listed.clear();
		File[] files = robot.recordingsDir().listFiles((dir, name) -> name.matches("\\d{14}\\.mp4"));
		if (files == null) {
			send(LIST_ERR, 0, 0, 0, null);
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			try (Recording rec = new Recording(listed.size() + 1, f)) {
				listed.add(f);
				send(LIST_DATA, rec.fid, (int) rec.start, (int) rec.end(), null);
			} catch (IOException | RuntimeException | ParseException e) {
				robot.log("playback: " + f.getName() + " unreadable (" + e + ")");   // e.g. still being written
			}
		}
		robot.log("playback list: " + listed.size() + " recordings");
		send(LIST_OK, 0, 0, 0, null);
	}

	private void open(int fid, long time) throws IOException {
		close();
		File f = null;
		int id = fid;
		for (int i = 0; i < listed.size() && f == null; i++) {
			if (fid == i + 1)
				f = listed.get(i);
		}
		try {
			for (int i = 0; i < listed.size() && f == null && fid == 0; i++) {
				try (Recording rec = new Recording(i + 1, listed.get(i))) {
					if (time >= rec.start && time < rec.end()) {
						f = listed.get(i);
						id = i + 1;
					}
				}
			}
			if (f == null)
				throw new IOException("no recording " + (fid != 0 ? "fid " + fid : "at " + time));
			open = new Recording(id, f);
		} catch (IOException | RuntimeException | ParseException e) {
			robot.log("playback open: " + e.getMessage());
			send(OPEN_ERR, fid, 0, 0, null);
			return;
		}
		robot.log("playback open " + f.getName() + " (fid " + id + ", " + open.pictures + " pictures)");
		send(OPEN_OK, id, 0, 0, null);
	}

	/** Sends pictures from..from+n-1 (as many as there are) on a thread of their own. */
	private void read(final Recording rec, final int from, int n) throws IOException {
		stopSending();
		if (from >= rec.pictures) {
			robot.log("playback end of file " + rec.file.getName());
			send(EOF, rec.fid, from, 0, null);
			return;
		}
		final int count = Math.min(Math.max(n, 1), rec.pictures - from);
		robot.log("playback read " + rec.file.getName() + " pictures " + from + ".." + (from + count - 1));
		final Thread t = new Thread(() -> {
			long second = -1;
			try {
				for (int i = 0; i < count; i++) {
					byte[] jpeg;
					long time;
					synchronized (Playback.this) {
						if (sending != Thread.currentThread() || open != rec)
							return;
						jpeg = rec.picture(from + i);
						time = rec.timeOf(from + i);
					}
					if (time != second) {
						second = time;
						send(TIME, rec.fid, (int) time, 0, null);
					}
					byte[] chunk = new byte[8 + jpeg.length];
					System.arraycopy("00db".getBytes(StandardCharsets.US_ASCII), 0, chunk, 0, 4);
					System.arraycopy(Camera.le32(jpeg.length), 0, chunk, 4, 4);
					System.arraycopy(jpeg, 0, chunk, 8, jpeg.length);
					send(PICTURE, rec.fid, from + i, count << 16 | i, chunk);
				}
			} catch (IOException | RuntimeException e) {
				robot.log("playback read stopped: " + e);
			}
		}, "robot " + robot.cid() + " playback");
		t.setDaemon(true);
		sending = t;
		t.start();
	}

	private synchronized void stopSending() {
		sending = null;
	}

	private synchronized void close() {
		stopSending();
		if (open != null) {
			robot.log("playback closed " + open.file.getName());
			open.close();
			open = null;
		}
	}

	private void send(int cmd, int fid, int a, int b, byte[] data) throws IOException {
		byte[] p = new byte[16 + (data == null ? 0 : data.length)];
		System.arraycopy(Camera.le32(cmd), 0, p, 0, 4);
		System.arraycopy(Camera.le32(fid), 0, p, 4, 4);
		System.arraycopy(Camera.le32(a), 0, p, 8, 4);
		System.arraycopy(Camera.le32(b), 0, p, 12, 4);
		if (data != null)
			System.arraycopy(data, 0, p, 16, data.length);
		link.sendFrame(TAG, p);
	}

	/** One recording opened with jcodec: its pictures and their times. */
	private static final class Recording implements AutoCloseable {
		final int fid;
		final File file;
		final long start;          // seconds since 1970, from the name
		final int pictures;
		final double seconds;
		private final SeekableByteChannel ch;
		private final SeekableDemuxerTrack track;

		Recording(int fid, File file) throws IOException, ParseException {
			this.fid = fid;
			this.file = file;
			this.start = new SimpleDateFormat("yyyyMMddHHmmss").parse(file.getName().substring(0, 14)).getTime() / 1000;
			ch = NIOUtils.readableChannel(file);
			try {
				track = (SeekableDemuxerTrack) MP4Demuxer.createMP4Demuxer(ch).getVideoTrack();
				DemuxerTrackMeta meta = track.getMeta();
				pictures = meta.getTotalFrames();
				seconds = meta.getTotalDuration();
			} catch (IOException | RuntimeException e) {
				ch.close();
				throw e;
			}
			if (pictures <= 0) {
				close();
				throw new IOException("no pictures");
			}
		}

		long end() {
			return start + (long) Math.ceil(seconds);
		}

		/** The second picture i falls in (the pictures are evenly spaced). */
		long timeOf(int i) {
			return start + (long) (i * seconds / pictures);
		}

		/** The first picture at or after the time (the last one for a time past the end). */
		int pictureAt(long time) {
			int i = (int) Math.ceil((time - start) * pictures / seconds);
			return Math.max(0, Math.min(pictures - 1, i));
		}

		byte[] picture(int i) throws IOException {
			track.gotoFrame(i);
			Packet p = track.nextFrame();
			if (p == null)
				throw new IOException("no picture " + i + " in " + file.getName());
			ByteBuffer d = p.getData();
			byte[] b = new byte[d.remaining()];
			d.get(b);
			return b;
		}

		@Override
		public void close() {
			NIOUtils.closeQuietly(ch);
		}
	}
}
