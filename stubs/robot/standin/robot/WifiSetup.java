package standin.robot;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Wi-Fi setup side of the robots (devices that can't be had). A robot that is
 * powered on and waits to be put on Wi-Fi ({@link #waitForSetup}) listens for the phone's "easy
 * setup" packets. Here the air is one loopback UDP port (setting hugo.cooee.addr, where the Cooee
 * stand-in in stubs/java sends), each datagram the JSON {"ssid","password","ip"}. The first robot
 * waiting takes them: it joins that network (a line in its log) and, from its own setup port
 * 127.0.0.1:8025, tells the phone at ip:9025 who it is, {"cmd":"receive_okv2","cid","sn","password"},
 * every 500 ms until the phone answers; ip must be a loopback address of this machine, else the
 * robot answers nothing. The phone then sends {"phone":"<username>"} to port 8025: a robot that
 * belongs to nobody or to that account binds itself to it at the server stand-in (Robot.bindTo)
 * and echoes the string byte for byte; a robot that belongs to another account, or that the server
 * refuses to bind, answers "account confirm failed" and goes on waiting. After a handshake the
 * robot does not hear the air for a second (the phone's last packets of that setup).
 */
public final class WifiSetup {
	public static final String ADDR_SETTING = "hugo.cooee.addr";
	static final int ROBOT_PORT = 8025, PHONE_PORT = 9025;
	static final String ACCOUNT_FAILED = "account confirm failed";
	/** How long a robot tells the phone who it is before it gives up and waits again. */
	static final long ANSWER_MS = 90000;

	private final DatagramSocket air;
	private final List<Robot> waiting = new ArrayList<>();
	private Robot busy;   // the robot in a handshake, null if none
	private long quietUntil;   // after a handshake the air is not heard for a second (its last packets)
	private volatile boolean stopped;

	/** Starts listening on an ephemeral loopback port and points hugo.cooee.addr at it. */
	public static WifiSetup start() throws IOException {
		WifiSetup setup = new WifiSetup();
		System.setProperty(ADDR_SETTING, setup.addr());
		return setup;
	}

	private WifiSetup() throws IOException {
		air = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread t = new Thread(new Runnable() {
			public void run() {
				listen();
			}
		}, "robot-standin-wifi-setup");
		t.setDaemon(true);
		t.start();
	}

	public String addr() {
		return "127.0.0.1:" + air.getLocalPort();
	}

	/** The robot is powered on in setup mode: it waits to be put on Wi-Fi. */
	public synchronized void waitForSetup(Robot robot) {
		if (!waiting.contains(robot))
			waiting.add(robot);
	}

	/** The robot no longer waits (set up, or powered off); returns once its handshake, if any, has ended. */
	public synchronized void stopWaiting(Robot robot) {
		waiting.remove(robot);
		long end = System.currentTimeMillis() + 3000;
		while (busy == robot && System.currentTimeMillis() < end) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized boolean isWaiting(Robot robot) {
		return waiting.contains(robot);
	}

	public void stop() {
		stopped = true;
		air.close();
		if (addr().equals(System.getProperty(ADDR_SETTING)))
			System.clearProperty(ADDR_SETTING);
	}

	private void listen() {
		byte[] buf = new byte[2048];
		String ignored = null;
		while (!stopped) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				air.receive(p);
			} catch (IOException e) {
				return;
			}
			final String ssid, password;
			final InetAddress phone;
			try {
				JSONObject json = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				ssid = json.getString("ssid");
				password = json.getString("password");
				phone = phoneAddress(json.getInt("ip"));
			} catch (JSONException | IOException e) {
				continue;
			}
			final Robot robot = take();
			if (robot == null)
				continue;
			if (!phone.isLoopbackAddress()) {
				if (!phone.getHostAddress().equals(ignored))
					robot.log("Wi-Fi setup: the phone's ip " + phone.getHostAddress() + " is not on this machine, not answered");
				ignored = phone.getHostAddress();
				release(robot, true);
				continue;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					handshake(robot, ssid, password, phone);
				}
			}, "robot-standin-wifi-handshake");
			t.setDaemon(true);
			t.start();
		}
	}

	/** The first robot waiting that is online, now busy; null if none or one is busy already. */
	private synchronized Robot take() {
		if (busy != null || System.currentTimeMillis() < quietUntil)
			return null;
		for (Robot r : waiting) {
			if (r.isOnline()) {
				busy = r;
				return r;
			}
		}
		return null;
	}

	private synchronized void release(Robot robot, boolean stillWaiting) {
		busy = null;
		notifyAll();
		quietUntil = System.currentTimeMillis() + 1000;
		if (!stillWaiting)
			waiting.remove(robot);
	}

	/** The int the phone's WifiInfo.getIpAddress gives: the address's first byte lowest. */
	private static InetAddress phoneAddress(int ip) throws IOException {
		return InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
	}

	private void handshake(Robot robot, String ssid, String password, InetAddress phone) {
		boolean setUp = false;
		robot.log("joined Wi-Fi \"" + ssid + "\" with password \"" + password + "\"");
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ROBOT_PORT))) {
			byte[] hello = new JSONObject().put("cmd", "receive_okv2").put("cid", robot.cid())
					.put("sn", robot.serialNumber()).put("password", robot.password()).toString()
					.getBytes(StandardCharsets.UTF_8);
			s.setSoTimeout(500);
			byte[] buf = new byte[2048];
			long end = System.currentTimeMillis() + ANSWER_MS;
			while (!stopped && isWaiting(robot) && System.currentTimeMillis() < end) {
				s.send(new DatagramPacket(hello, hello.length, phone, PHONE_PORT));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String username;
				try {
					username = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getString("phone");
				} catch (JSONException e) {
					continue;
				}
				setUp = account(robot, username);
				byte[] answer = setUp ? Arrays.copyOf(p.getData(), p.getLength())
						: ACCOUNT_FAILED.getBytes(StandardCharsets.UTF_8);
				s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				return;
			}
			if (isWaiting(robot))
				robot.log("Wi-Fi setup: no answer from the phone");
		} catch (IOException | JSONException e) {
			robot.log("Wi-Fi setup failed: " + e);
		} finally {
			release(robot, !setUp);
		}
	}

	/** Takes the account: true when the robot belongs to nobody or to it and is now bound to it. */
	private static boolean account(Robot robot, String username) {
		String owner = robot.owner();
		if (owner != null && !owner.equals(username)) {
			robot.log("Wi-Fi setup: refused " + username + ", the robot belongs to " + owner);
			return false;
		}
		try {
			robot.bindTo(username);
			return true;
		} catch (IOException e) {
			robot.log("Wi-Fi setup: refused " + username + ": " + e.getMessage());
			return false;
		}
	}
}
