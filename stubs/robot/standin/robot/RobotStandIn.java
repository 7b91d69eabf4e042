package standin.robot;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the robots (devices that can't be had): one loopback port where several robots
 * (cid, password, serial number) take the links the app's native library (stubs/ssudp, standing in for
 * libssudp) opens to them. Starting it points the setting hugo.robot.addr at it.
 *
 * The link (one TCP connection per ssudpConnect) carries link frames [kind:1][length:4 LE][payload]:
 * 'H' the app's hello (lines cid=, pwd=, uuid=, ip=), 'A' the answer (1 byte: 0 linked, 1 no such
 * robot or offline, 2 wrong password), then 'S' bytes of the app's stream and 'D' datagrams of the
 * UDP side channel, both ways (see ssudp.c). What a robot does with the stream is in {@link Robot}.
 * A second loopback port (UDP, setting hugo.discover.port) answers LAN discovery scans ({@link Discovery}).
 */
public final class RobotStandIn {
	static final int K_HELLO = 'H', K_ANSWER = 'A', K_STREAM = 'S', K_DGRAM = 'D';
	static final int ANSWER_OK = 0, ANSWER_OFFLINE = 1, ANSWER_PASSWORD = 2;
	static final int MAX_FRAME = 16 << 20;
	public static final String ADDR_SETTING = "hugo.robot.addr";

	private final File disk;
	private final ServerSocket server;
	private final Discovery discovery;
	private final Map<String, Robot> robots = new LinkedHashMap<>();
	private volatile boolean stopped;

	/** Starts on an ephemeral loopback port; disk is the folder that holds each robot's storage. */
	public static RobotStandIn start(File disk) throws IOException {
		return start(disk, 0);
	}

	public static RobotStandIn start(File disk, int port) throws IOException {
		RobotStandIn standIn = new RobotStandIn(disk, port);
		System.setProperty(ADDR_SETTING, standIn.addr());
		return standIn;
	}

	private RobotStandIn(File disk, int port) throws IOException {
		this.disk = disk;
		if (!disk.isDirectory() && !disk.mkdirs())
			throw new IOException("cannot make " + disk);
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		discovery = new Discovery(this, 0);   // LAN discovery scans: hugo.discover.port
		Thread accept = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "robot-standin-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public String addr() {
		return "127.0.0.1:" + port();
	}

	public File disk() {
		return disk;
	}

	/** Adds a robot; its storage is the folder disk/cid (standing for its /mnt/UDISK). */
	public synchronized Robot addRobot(String cid, String password, String sn) throws IOException {
		Robot robot = new Robot(cid, password, sn, new File(disk, cid));
		robots.put(cid, robot);
		return robot;
	}

	public synchronized Robot robot(String cid) {
		return robots.get(cid);
	}

	public synchronized List<Robot> robots() {
		return new ArrayList<>(robots.values());
	}

	/** Closes the port and every link; the setting is cleared if it still points here. */
	public void stop() {
		stopped = true;
		discovery.stop();
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Robot robot : robots())
			robot.closeLinks();
		if (addr().equals(System.getProperty(ADDR_SETTING)))
			System.clearProperty(ADDR_SETTING);
	}

	private void acceptLoop() {
		while (!stopped) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				if (!stopped)
					System.out.println("[robot stand-in] accept failed: " + e);
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(socket);
				}
			}, "robot-standin-link");
			t.setDaemon(true);
			t.start();
		}
	}

	/** Reads the hello, answers it and, once linked, hands the link to its robot until it closes. */
	private void serve(Socket socket) {
		try {
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int kind = in.readUnsignedByte();
			int len = readLength(in);
			if (kind != K_HELLO || len > 4096)
				throw new IOException("no hello");
			byte[] hello = new byte[len];
			in.readFully(hello);
			Map<String, String> fields = new LinkedHashMap<>();
			for (String line : new String(hello, StandardCharsets.UTF_8).split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0)
					fields.put(line.substring(0, eq), line.substring(eq + 1));
			}
			String cid = fields.get("cid");
			Robot robot = cid == null ? null : robot(cid);
			OutputStream out = socket.getOutputStream();
			if (robot == null || !robot.isOnline()) {
				if (robot != null)
					robot.log("refused a link: offline");
				answer(out, ANSWER_OFFLINE);
				socket.close();
				return;
			}
			if (!robot.password().equals(fields.get("pwd"))) {
				robot.log("refused a link: wrong password");
				answer(out, ANSWER_PASSWORD);
				socket.close();
				return;
			}
			socket.setSoTimeout(0);
			Link link = new Link(robot, socket, in, fields.get("uuid"), fields.get("ip"));
			answer(out, ANSWER_OK);
			if (robot.attach(link))
				link.run();
			else
				socket.close();
		} catch (IOException e) {
			if (!(e instanceof SocketException))
				System.out.println("[robot stand-in] link failed: " + e);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void answer(OutputStream out, int result) throws IOException {
		out.write(new byte[] {K_ANSWER, 1, 0, 0, 0, (byte) result});
		out.flush();
	}

	static int readLength(DataInputStream in) throws IOException {
		int len = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16
				| in.readUnsignedByte() << 24;
		if (len < 0 || len > MAX_FRAME)
			throw new IOException("bad link frame length " + len);
		return len;
	}
}
