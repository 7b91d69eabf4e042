package standin.robot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the robot's face albums (the register side of its face recognition), answering the
 * app's bare JSON on frame 0xB1 with the matching *_response on 0xB1. The people it knows
 * (album_userid, name) are kept in /mnt/UDISK/facerec/album/names.json; each one's photos in
 * /mnt/UDISK/facerec/album/jpg/&lt;album_userid&gt;, named &lt;album_userid&gt;_&lt;slot&gt;_&lt;rest&gt;.jpg with
 * slots 0..9 (ten photos an album); photos waiting to be registered in /mnt/UDISK/facerec/preview/jpg
 * (uploaded by the app, or taken by the robot's camera on takephoto_request).
 * <ul>
 * <li>album_name_query: metadata = [{album_userid, name}] by album_userid.</li>
 * <li>add_name_request: a name of 2 to 25 letters that no one has yet gets a new album,
 * metadata {status 1, album_userid, name}; otherwise {status 2}.</li>
 * <li>chgname_request, delete_name_request: metadata {status}: 1 done, 0 refused (no such album,
 * a name that breaks the rule or is someone else's).</li>
 * <li>reg_method_request (method_id 0 the robot's camera, 1 photos pushed by the phone): a new
 * registration; the preview folder is emptied. metadata {status}.</li>
 * <li>takephoto_request: the camera's picture ({@link Camera}) goes into the preview folder as
 * &lt;album_userid&gt;_&lt;slot&gt;_&lt;yyyyMMddHHmmss&gt;.jpg, slot free in the album and among its previews;
 * status 0 for no such album or no free slot.</li>
 * <li>register_request: each preview photo_name(.jpg) is moved into the album, with a status each:
 * 1 registered, 4 no such photo, 3 no face found (the file is no picture), 5 album full (ten),
 * 6 failed (no such album, or the move failed); metadata [{album_userid, name, photo_name,
 * status}].</li>
 * <li>rm_request: the album photos photo_name(.jpg) are deleted; metadata [{photo_name}] names the
 * files removed.</li>
 * </ul>
 */
public final class Faces {
	static final int FRAME = 0xB1;
	static final int SLOTS = 10;
	static final String ALBUMS = Robot.DISK_ROOT + "/facerec/album/jpg";
	static final String NAMES = Robot.DISK_ROOT + "/facerec/album/names.json";
	static final int STATUS_SUCCESS = 1, STATUS_DETECT_FAIL = 3, STATUS_NO_PHOTO = 4, STATUS_FULL = 5,
			STATUS_FAIL = 6;
	private static final Pattern NAME = Pattern.compile("[a-zA-Z]{2,25}");
	private static final Pattern PHOTO = Pattern.compile("(\\d+)_(\\d+)_(.*)\\.jpg");

	private Faces() {
	}

	static void install(final Robot r) {
		r.onFrame(FRAME, (link, type, payload) -> {
			JSONObject req = new JSONObject(new String(payload, StandardCharsets.UTF_8));
			JSONObject answer;
			synchronized (Faces.class) {
				answer = answer(r, req);
			}
			if (answer != null)
				link.sendText(FRAME, answer.toString());
		});
	}

	private static JSONObject answer(Robot r, JSONObject req) throws Exception {
		String cmd = req.optString("cmd");
		JSONObject m = req.optJSONObject("metadata");
		TreeMap<Integer, String> people = people(r);
		switch (cmd) {
			case "album_name_query": {
				JSONArray list = new JSONArray();
				for (Integer id : people.keySet())
					list.put(new JSONObject().put("album_userid", id).put("name", people.get(id)));
				return reply(req, list);
			}
			case "add_name_request": {
				String name = m == null ? "" : m.optString("name");
				if (!NAME.matcher(name).matches() || owner(people, name) != null) {
					r.log("face: add name " + name + " refused");
					return reply(req, new JSONObject().put("status", 2));
				}
				int id = people.isEmpty() ? 1 : people.lastKey() + 1;
				return reply(req, new JSONObject().put("status", 1).put("album_userid", newAlbum(r, name, id))
						.put("name", name));
			}
			case "chgname_request": {
				int id = m == null ? -1 : m.optInt("album_userid", -1);
				String name = m == null ? "" : m.optString("name");
				Integer other = owner(people, name);
				boolean ok = people.containsKey(id) && NAME.matcher(name).matches() && (other == null || other == id);
				if (ok) {
					people.put(id, name);
					save(r, people);
				}
				r.log("face: rename " + id + " to " + name + (ok ? "" : " refused"));
				return reply(req, new JSONObject().put("status", ok ? 1 : 0));
			}
			case "delete_name_request": {
				int id = m == null ? -1 : m.optInt("album_userid", -1);
				boolean ok = people.remove(id) != null;
				if (ok) {
					delete(album(r, id));
					save(r, people);
				}
				r.log("face: delete " + id + (ok ? "" : " refused"));
				return reply(req, new JSONObject().put("status", ok ? 1 : 0));
			}
			case "reg_method_request": {
				int method = req.optInt("method_id", -1);
				boolean ok = method == 0 || method == 1;
				if (ok)
					for (File f : files(r.previewDir()))
						Files.delete(f.toPath());
				r.log("face: register method " + method + (ok ? ", previews cleared" : " refused"));
				return reply(req, new JSONObject().put("status", ok ? 1 : 0));
			}
			case "takephoto_request": {
				int id = m == null ? -1 : m.optInt("album_userid", -1);
				List<Integer> used = people.containsKey(id) ? usedSlots(r, id) : null;
				int slot = used == null ? -1 : freeSlot(used);
				if (slot < 0) {
					r.log("face: take photo for " + id + " refused");
					return reply(req, new JSONObject().put("status", 0));
				}
				String name = id + "_" + slot + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
				Files.write(new File(r.previewDir(), name).toPath(), Camera.of(r).takePicture(new int[2]));
				r.log("face: took photo " + name);
				return reply(req, new JSONObject().put("status", 1));
			}
			case "register_request": {
				JSONArray list = new JSONArray();
				JSONArray photos = req.optJSONArray("metadata");
				for (int i = 0; photos != null && i < photos.length(); i++) {
					JSONObject p = photos.getJSONObject(i);
					int id = p.optInt("album_userid", -1);
					String photo = p.optString("photo_name");
					int status = register(r, people, id, photo);
					r.log("face: register " + photo + " in " + id + ": status " + status);
					list.put(new JSONObject().put("album_userid", id).put("name", p.optString("name"))
							.put("photo_name", photo).put("status", status));
				}
				return reply(req, list);
			}
			case "rm_request": {
				JSONArray list = new JSONArray();
				JSONArray photos = req.optJSONArray("metadata");
				for (int i = 0; photos != null && i < photos.length(); i++) {
					JSONObject p = photos.getJSONObject(i);
					int id = p.optInt("album_userid", -1);
					File f = people.containsKey(id) ? r.file(ALBUMS + "/" + id + "/" + p.optString("photo_name") + ".jpg") : null;
					if (f != null && f.isFile() && f.getParentFile().equals(album(r, id)) && f.delete()) {
						r.log("face: removed " + f.getName() + " from " + id);
						list.put(new JSONObject().put("photo_name", f.getName()));
					}
				}
				return reply(req, list);
			}
			default:
				r.log("face: unknown request " + cmd);
				return null;
		}
	}

	/** Moves the preview photo(.jpg) into album id; returns its register status. */
	private static int register(Robot r, TreeMap<Integer, String> people, int id, String photo) throws IOException {
		if (!people.containsKey(id))
			return STATUS_FAIL;
		File f = r.file(Robot.DISK_ROOT + "/facerec/preview/jpg/" + photo + ".jpg");
		if (f == null || !f.isFile() || !f.getParentFile().equals(r.previewDir()))
			return STATUS_NO_PHOTO;
		BufferedImage image;
		try {
			image = ImageIO.read(f);
		} catch (IOException e) {
			image = null;
		}
		if (image == null)
			return STATUS_DETECT_FAIL;
		List<Integer> used = new ArrayList<>();
		for (File a : files(album(r, id)))
			used.add(slot(a.getName()));
		Matcher named = PHOTO.matcher(f.getName());
		int slot = named.matches() && Integer.parseInt(named.group(1)) == id && !used.contains(Integer.parseInt(named.group(2)))
				? Integer.parseInt(named.group(2)) : freeSlot(used);
		if (slot < 0)
			return STATUS_FULL;
		String rest = named.matches() ? named.group(3) : photo;
		File target = new File(album(r, id), id + "_" + slot + "_" + rest + ".jpg");
		return f.renameTo(target) ? STATUS_SUCCESS : STATUS_FAIL;
	}

	// ------------------------------------------------------------------ seeding (tests, start options)

	/** A new person known to the robot, with photos face pictures in the album; returns the album_userid. */
	public static int addPerson(Robot r, String name, int photos) throws IOException {
		synchronized (Faces.class) {
			TreeMap<Integer, String> people = people(r);
			int id = newAlbum(r, name, people.isEmpty() ? 1 : people.lastKey() + 1);
			for (int slot = 0; slot < Math.min(photos, SLOTS); slot++)
				Files.write(new File(album(r, id), id + "_" + slot + "_2024010112000" + slot + ".jpg").toPath(),
						picture(id * 100L + slot));
			return id;
		}
	}

	/** The people the robot knows: album_userid to name. */
	public static TreeMap<Integer, String> people(Robot r) throws IOException {
		TreeMap<Integer, String> people = new TreeMap<>();
		File f = r.file(NAMES);
		if (!f.isFile())
			return people;
		try {
			JSONObject names = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			for (Iterator<String> it = names.keys(); it.hasNext(); ) {
				String id = it.next();
				people.put(Integer.parseInt(id), names.getString(id));
			}
		} catch (JSONException | NumberFormatException e) {
			throw new IOException("bad " + NAMES + ": " + e);
		}
		return people;
	}

	/** The photos of album_userid id on the robot, by name. */
	public static List<File> photos(Robot r, int id) {
		return files(album(r, id));
	}

	private static int newAlbum(Robot r, String name, int id) throws IOException {
		TreeMap<Integer, String> people = people(r);
		File album = album(r, id);
		if (!album.isDirectory() && !album.mkdirs())
			throw new IOException("cannot make " + album);
		people.put(id, name);
		save(r, people);
		r.log("face: added " + name + " as " + id);
		return id;
	}

	private static void save(Robot r, TreeMap<Integer, String> people) throws IOException {
		JSONObject names = new JSONObject();
		try {
			for (Integer id : people.keySet())
				names.put(String.valueOf(id), people.get(id));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Files.write(r.file(NAMES).toPath(), names.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject reply(JSONObject req, Object metadata) throws JSONException {
		return new JSONObject().put("cmd", req.optString("cmd").replaceFirst("_request$|$", "_response"))
				.put("cmd_id", req.opt("cmd_id")).put("metadata", metadata);
	}

	/** The album_userid of the person called name (letters compared regardless of case), or null. */
	private static Integer owner(TreeMap<Integer, String> people, String name) {
		for (Integer id : people.keySet())
			if (people.get(id).equalsIgnoreCase(name))
				return id;
		return null;
	}

	private static File album(Robot r, int id) {
		return r.albumDir(id);
	}

	/** Slots taken in album id and by its photos waiting in the preview folder. */
	private static List<Integer> usedSlots(Robot r, int id) {
		List<Integer> used = new ArrayList<>();
		for (File f : files(album(r, id)))
			used.add(slot(f.getName()));
		for (File f : files(r.previewDir())) {
			Matcher p = PHOTO.matcher(f.getName());
			if (p.matches() && Integer.parseInt(p.group(1)) == id)
				used.add(Integer.parseInt(p.group(2)));
		}
		return used;
	}

	private static int slot(String photo) {
		Matcher p = PHOTO.matcher(photo);
		return p.matches() ? Integer.parseInt(p.group(2)) : -1;
	}

	private static int freeSlot(List<Integer> used) {
		if (used.size() >= SLOTS)
			return -1;
		for (int slot = 0; slot < SLOTS; slot++)
			if (!used.contains(slot))
				return slot;
		return -1;
	}

	private static List<File> files(File dir) {
		List<File> files = new ArrayList<>();
		File[] list = dir == null ? null : dir.listFiles();
		if (list != null)
			for (File f : list)
				if (f.isFile())
					files.add(f);
		files.sort(null);
		return files;
	}

	private static void delete(File f) throws IOException {
		File[] inside = f.listFiles();
		if (inside != null)
			for (File g : inside)
				delete(g);
		if (f.exists())
			Files.delete(f.toPath());
	}

	/** A person's photo for a seeded album: a face (head, hair, eyes, mouth) before a wall, as JPEG. */
	static byte[] picture(long seed) throws IOException {
		int w = Media.WIDTH, h = Media.HEIGHT;
		Random rnd = new Random(seed);
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rnd.nextInt(0x1000000)).brighter());
		g.fillRect(0, 0, w, h);
		int cx = w / 2 + rnd.nextInt(80) - 40, cy = h / 2 + 20;
		g.setColor(new Color(0x3b2a1a + rnd.nextInt(0x101010)));
		g.fillOval(cx - 95, cy - 150, 190, 180);
		g.setColor(new Color(0xe0b08a + rnd.nextInt(0x101010)));
		g.fillOval(cx - 80, cy - 110, 160, 200);
		g.setColor(Color.DARK_GRAY);
		g.fillOval(cx - 45, cy - 40, 22, 14);
		g.fillOval(cx + 23, cy - 40, 22, 14);
		g.setColor(new Color(0xa04040));
		g.fillArc(cx - 35, cy + 20, 70, 40, 180, 180);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return out.toByteArray();
	}
}
