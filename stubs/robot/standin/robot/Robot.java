package standin.robot;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for one robot (a device that can't be had): its identity (cid, password, serial number),
 * its storage (a folder standing for /mnt/UDISK), its state, its links from the app and a log of
 * what it received. What it does with the app's frames comes from handlers registered by type
 * ({@link #onFrame}), by text command ({@link #onText}, {@link #onJson}) and by datagram channel
 * ({@link #onDatagram}); each command set registers its own in {@link #installCommands()}.
 */
public final class Robot {
	/** Answers a text command (stream type 0xAA); null sends no answer. */
	public interface TextHandler {
		String answer(Link link, String command) throws Exception;
	}

	/** Answers a prefixed JSON command; returns a JSONObject or a String, null sends no answer. */
	public interface JsonHandler {
		Object answer(Link link, JSONObject request) throws Exception;
	}

	public interface FrameHandler {
		void handle(Link link, int type, byte[] payload) throws Exception;
	}

	/** packet = the whole datagram as the app's library sent it (byte 0 = channel). */
	public interface DatagramHandler {
		void handle(Link link, byte[] packet) throws Exception;
	}

	public static final String DISK_ROOT = "/mnt/UDISK";

	private final String cid, password, sn;
	private final File dir;
	private final List<Link> links = new ArrayList<>();
	private final List<String> log = new ArrayList<>();
	private final Map<Integer, FrameHandler> frameHandlers = Collections.synchronizedMap(new HashMap<Integer, FrameHandler>());
	private final Map<Integer, DatagramHandler> datagramHandlers = Collections.synchronizedMap(new HashMap<Integer, DatagramHandler>());
	private final Map<String, TextHandler> textHandlers = Collections.synchronizedMap(new LinkedHashMap<String, TextHandler>());
	private final Map<String, JsonHandler> jsonHandlers = Collections.synchronizedMap(new HashMap<String, JsonHandler>());
	private final Set<String> jsonPrefixes = Collections.synchronizedSet(new HashSet<String>());
	private final Set<Integer> quietTypes = Collections.synchronizedSet(new HashSet<Integer>());
	private boolean online = true;
	private String owner;   // the account bindTo last bound it to, null if none

	// state (see the accessors below)
	private String versionInfo = "STANDIN_HW10_H100_30312_S1_Z1_PLB1_PHB1";
	private boolean updateAvailable;
	private String updateVersion = "30313", updateDate = "2020-04-01", updateNote = "Improvements";
	private String identity = "name:standin\napp ver:1\nhard ver:1\ncpu:standin\nos:linux\nos release ver:1\n";
	private boolean onBattery;
	private String lastMotion;
	private boolean mute;
	private boolean faceDetection;
	private int vox = 2;
	private String timeZone, timeZoneGmt, timeZoneTime, countryCode;
	private boolean alexaSupported = true;
	private boolean alexaLoggedIn;
	private boolean alexaExpired;
	private String alexaLocale = "en-US";
	private String alexaHardware = "1.0", alexaSoftware = "1.0.0", alexaProductId = "standin_robot";
	private int recordSeconds = 30;

	Robot(String cid, String password, String sn, File dir) throws IOException {
		this.cid = cid;
		this.password = password;
		this.sn = sn;
		this.dir = dir;
		for (String sub : new String[] {"sdmmc/usr/camphoto", "sdmmc/usr/camvideo", "facerec/album/jpg",
				"facerec/preview/jpg"}) {
			File f = new File(dir, sub);
			if (!f.isDirectory() && !f.mkdirs())
				throw new IOException("cannot make " + f);
		}
		onFrame(0x01, new FrameHandler() {   // the app's login: its connect uuid
			public void handle(Link link, int type, byte[] payload) throws IOException {
				link.setUuid(new String(payload, StandardCharsets.UTF_8));
				link.sendFrame(0x02, new byte[4]);   // accepted (0)
			}
		});
		onFrame(0xAA, new FrameHandler() {   // a text command, answered with a text
			public void handle(Link link, int type, byte[] payload) throws IOException {
				String reply = answer(link, new String(payload, StandardCharsets.UTF_8));
				if (reply != null)
					link.sendText(reply);
			}
		});
		installCommands();
	}

	/** Every command set the robot answers; a new command set adds its install call here. */
	private void installCommands() {
		Commands.install(this);
		Firmware.install(this);
		Accessories.install(this);
		FileTransfer.install(this);
		Camera.install(this);
		Playback.install(this);
		Faces.install(this);
		Voice.install(this);
	}

	public String cid() {
		return cid;
	}

	public String password() {
		return password;
	}

	public String serialNumber() {
		return sn;
	}

	/** The folder standing for the robot's /mnt/UDISK. */
	public File dir() {
		return dir;
	}

	/** The file standing for a path on the robot under /mnt/UDISK, null for any other path. */
	public File file(String robotPath) {
		if (robotPath == null || !(robotPath.equals(DISK_ROOT) || robotPath.startsWith(DISK_ROOT + "/")))
			return null;
		File f = new File(dir, robotPath.substring(DISK_ROOT.length()));
		try {
			String root = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(root) || path.startsWith(root + File.separator) ? f : null;
		} catch (IOException e) {
			return null;
		}
	}

	public File camPhotoDir() {
		return file(DISK_ROOT + "/sdmmc/usr/camphoto");
	}

	public File recordingsDir() {
		return file(DISK_ROOT + "/sdmmc/usr/camvideo");
	}

	public File previewDir() {
		return file(DISK_ROOT + "/facerec/preview/jpg");
	}

	public File albumDir(int albumUserId) {
		return file(DISK_ROOT + "/facerec/album/jpg/" + albumUserId);
	}

	// ------------------------------------------------------------------ handlers

	/** Handles stream frames of one type (replacing an earlier handler of that type). */
	public void onFrame(int type, FrameHandler handler) {
		frameHandlers.put(type & 0xff, handler);
	}

	/** Handles datagrams whose byte 0 (the channel) is channel. */
	public void onDatagram(int channel, DatagramHandler handler) {
		datagramHandlers.put(channel & 0xff, handler);
	}

	/**
	 * Answers text commands that start with prefix as whole words ("cat" takes "cat /x", not "catx").
	 * The longest matching prefix wins.
	 */
	public void onText(String prefix, TextHandler handler) {
		textHandlers.put(prefix, handler);
	}

	/** Answers prefix + JSON commands (e.g. "JSONCMD_", "alexa_") whose "cmd" is cmd. */
	public void onJson(String prefix, String cmd, JsonHandler handler) {
		jsonPrefixes.add(prefix);
		jsonHandlers.put(prefix + "\n" + cmd, handler);
	}

	/** Frames of this type are not logged (e.g. video). */
	public void quiet(int type) {
		quietTypes.add(type & 0xff);
	}

	/** The answer to one text command: from its handler, else a shell's "not found". */
	String answer(Link link, String command) {
		try {
			for (String prefix : snapshot(jsonPrefixes)) {
				if (!command.startsWith(prefix + "{"))
					continue;
				JSONObject request = new JSONObject(command.substring(prefix.length()));
				JsonHandler handler = jsonHandlers.get(prefix + "\n" + request.optString("cmd"));
				if (handler != null) {
					Object reply = handler.answer(link, request);
					return reply == null ? null : reply.toString();
				}
			}
			String best = null;
			for (String prefix : snapshot(textHandlers.keySet()))
				if (matches(command, prefix) && (best == null || prefix.length() > best.length()))
					best = prefix;
			if (best != null)
				return textHandlers.get(best).answer(link, command);
		} catch (JSONException e) {
			return "sh: syntax error: " + e.getMessage();
		} catch (Exception e) {
			log("command failed: " + command + ": " + e);
			return "Error: " + e.getMessage();
		}
		String word = command.trim().split("\\s+", 2)[0];
		return "sh: " + word + ": not found";
	}

	private static boolean matches(String command, String prefix) {
		if (!command.startsWith(prefix))
			return false;
		if (command.length() == prefix.length() || prefix.isEmpty())
			return true;
		char last = prefix.charAt(prefix.length() - 1);
		return !Character.isLetterOrDigit(last) || Character.isWhitespace(command.charAt(prefix.length()));
	}

	private static <T> List<T> snapshot(java.util.Collection<T> c) {
		synchronized (c) {
			return new ArrayList<>(c);
		}
	}

	void dispatchFrame(Link link, int type, byte[] payload) {
		noteFrame("recv", type, payload);
		FrameHandler handler = frameHandlers.get(type);
		if (handler == null) {
			log(String.format("no handler for frame 0x%02X", type));
			return;
		}
		try {
			handler.handle(link, type, payload);
		} catch (Exception e) {
			log(String.format("frame 0x%02X failed: %s", type, e));
		}
	}

	void dispatchDatagram(Link link, byte[] packet) {
		if (packet.length == 0)
			return;
		DatagramHandler handler = datagramHandlers.get(packet[0] & 0xff);
		if (handler == null)
			return;
		try {
			handler.handle(link, packet);
		} catch (Exception e) {
			log("datagram failed: " + e);
		}
	}

	void noteFrame(String what, int type, byte[] payload) {
		if (quietTypes.contains(type & 0xff))
			return;
		log(String.format("%s 0x%02X %s", what, type & 0xff, describe(payload)));
	}

	private static String describe(byte[] payload) {
		if (payload == null || payload.length == 0)
			return "(empty)";
		for (byte b : payload)
			if ((b & 0xff) < 0x20 && b != '\n' && b != '\r' && b != '\t')
				return "(" + payload.length + " bytes)";
		return new String(payload, StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ links

	synchronized boolean attach(Link link) {
		if (!online)
			return false;
		links.add(link);
		log("linked, uuid " + link.uuid());
		return true;
	}

	void detach(Link link) {
		boolean removed;
		synchronized (this) {
			removed = links.remove(link);
		}
		if (removed)
			log("link closed");
	}

	public synchronized List<Link> links() {
		return new ArrayList<>(links);
	}

	/** Sends a frame to every linked app (a notice from the robot). */
	public void pushFrame(int type, byte[] payload) {
		for (Link link : links()) {
			try {
				link.sendFrame(type, payload);
			} catch (IOException e) {
				link.close();
			}
		}
	}

	void closeLinks() {
		for (Link link : links())
			link.close();
	}

	public synchronized boolean isOnline() {
		return online;
	}

	/** Offline closes the robot's links and refuses new ones until it is online again. */
	public void setOnline(boolean online) {
		synchronized (this) {
			this.online = online;
		}
		log(online ? "online" : "offline");
		if (!online)
			closeLinks();
	}

	// ------------------------------------------------------------------ log

	/** Adds a line to the log (also printed with a [robot cid] prefix). */
	public void log(String line) {
		synchronized (log) {
			log.add(line);
			log.notifyAll();
		}
		System.out.println("[robot " + cid + "] " + line);
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** Waits up to timeoutMs for a log line containing part. */
	public boolean awaitLog(String part, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (log) {
			while (true) {
				for (String line : log)
					if (line.contains(part))
						return true;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				log.wait(left);
			}
		}
	}

	// ------------------------------------------------------------------ binding at the cloud server

	/**
	 * Binds this robot to a user at the cloud server (stand-in): form POST of username, p2pCid,
	 * p2pPassword and robotSN to hugo.server.url + /standin/bindRobot; the answer must be
	 * {"code":200,...}.
	 */
	public JSONObject bindTo(String username) throws IOException {
		String base = System.getProperty("hugo.server.url");
		if (base == null)
			throw new IOException("hugo.server.url is not set");
		String form = "username=" + enc(username) + "&p2pCid=" + enc(cid) + "&p2pPassword=" + enc(password)
				+ "&robotSN=" + enc(sn);
		HttpURLConnection http = (HttpURLConnection) new URL(base + "/standin/bindRobot").openConnection();
		try {
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = http.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = http.getResponseCode();
			InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; )
					body.write(b, 0, n);
				in.close();
			}
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			try {
				JSONObject answer = new JSONObject(text);
				if (answer.optInt("code") != 200)
					throw new IOException("bindRobot refused: " + text);
				log("bound to " + username);
				synchronized (this) {
					owner = username;
				}
				return answer;
			} catch (JSONException e) {
				throw new IOException("bindRobot answered HTTP " + status + ": " + text);
			}
		} finally {
			http.disconnect();
		}
	}

	/** The account this robot was last bound to through {@link #bindTo}, null if none. */
	public synchronized String owner() {
		return owner;
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	// ------------------------------------------------------------------ state

	/** The version line: custom_hard_model_soft_S_Z_PLB_PHB (soft is a number such as 30312). */
	public synchronized String versionInfo() {
		return versionInfo;
	}

	public synchronized void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	/** The soft number of the version line (field 4), 0 if it is not a number. */
	public synchronized int softVersion() {
		String[] f = versionInfo.split("_");
		try {
			return f.length > 3 ? Integer.parseInt(f[3]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public synchronized boolean updateAvailable() {
		return updateAvailable;
	}

	/** Offers a firmware update (version = the new soft number). */
	public synchronized void offerUpdate(String version, String date, String note) {
		updateAvailable = true;
		updateVersion = version;
		updateDate = date;
		updateNote = note;
	}

	public synchronized String updateVersion() {
		return updateVersion;
	}

	public synchronized String updateDate() {
		return updateDate;
	}

	public synchronized String updateNote() {
		return updateNote;
	}

	/** Installs the offered update: the version line gets the new soft number. */
	public synchronized boolean upgrade() {
		if (!updateAvailable)
			return false;
		String[] f = versionInfo.split("_", -1);
		if (f.length > 3) {
			f[3] = updateVersion;
			versionInfo = String.join("_", f);
		}
		updateAvailable = false;
		return true;
	}

	/**
	 * The identity text the robot answers a LAN discovery scan with (the app compares it with its
	 * firmware table): "key:value" lines (name, app ver, hard ver, cpu, os, os release ver); an
	 * installed firmware package sets its app ver.
	 */
	public synchronized String identity() {
		return identity;
	}

	public synchronized void setIdentity(String identity) {
		this.identity = identity;
	}

	public synchronized boolean onBattery() {
		return onBattery;
	}

	/** On battery the robot refuses to move (answers "NG"). */
	public synchronized void setOnBattery(boolean onBattery) {
		this.onBattery = onBattery;
	}

	/** The last motion made (e.g. "turnhead left"), null if none. */
	public synchronized String lastMotion() {
		return lastMotion;
	}

	synchronized void setLastMotion(String lastMotion) {
		this.lastMotion = lastMotion;
	}

	public synchronized boolean mute() {
		return mute;
	}

	public synchronized void setMute(boolean mute) {
		this.mute = mute;
	}

	public synchronized boolean faceDetection() {
		return faceDetection;
	}

	public synchronized void setFaceDetection(boolean faceDetection) {
		this.faceDetection = faceDetection;
	}

	/** VOX level 0..4. */
	public synchronized int vox() {
		return vox;
	}

	public synchronized void setVox(int vox) {
		this.vox = vox;
	}

	/** The time zone id the app sent (null until then), its GMT offset text and the time it gave. */
	public synchronized String timeZone() {
		return timeZone;
	}

	public synchronized String timeZoneGmt() {
		return timeZoneGmt;
	}

	public synchronized String timeZoneTime() {
		return timeZoneTime;
	}

	synchronized void setTimeZone(String area, String gmt, String time) {
		timeZone = area;
		timeZoneGmt = gmt;
		timeZoneTime = time;
	}

	public synchronized String countryCode() {
		return countryCode;
	}

	synchronized void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/** False stands for a firmware without Alexa: alexa_ commands are then not found. */
	public synchronized boolean alexaSupported() {
		return alexaSupported;
	}

	public synchronized void setAlexaSupported(boolean alexaSupported) {
		this.alexaSupported = alexaSupported;
	}

	public synchronized boolean alexaLoggedIn() {
		return alexaLoggedIn;
	}

	public synchronized void setAlexaLoggedIn(boolean alexaLoggedIn) {
		this.alexaLoggedIn = alexaLoggedIn;
	}

	/** True stands for a firmware whose Alexa trial has ended: it refuses to start a new link. */
	public synchronized boolean alexaExpired() {
		return alexaExpired;
	}

	public synchronized void setAlexaExpired(boolean alexaExpired) {
		this.alexaExpired = alexaExpired;
	}

	public synchronized String alexaLocale() {
		return alexaLocale;
	}

	public synchronized void setAlexaLocale(String alexaLocale) {
		this.alexaLocale = alexaLocale;
	}

	public synchronized String alexaHardware() {
		return alexaHardware;
	}

	public synchronized String alexaSoftware() {
		return alexaSoftware;
	}

	public synchronized void setAlexaVersions(String hardware, String software) {
		alexaHardware = hardware;
		alexaSoftware = software;
	}

	public synchronized String alexaProductId() {
		return alexaProductId;
	}

	/** Length of a recording the robot makes, in seconds. */
	public synchronized int recordSeconds() {
		return recordSeconds;
	}

	public synchronized void setRecordSeconds(int recordSeconds) {
		this.recordSeconds = recordSeconds;
	}
}
