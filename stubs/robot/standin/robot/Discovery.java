package standin.robot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the robots' answer to a LAN discovery scan of the app's native library (stubs/ssudp,
 * ssudp_discover.c): a UDP port on 127.0.0.1, named by the setting hugo.discover.port. A datagram
 * starting with "discover" is answered by every online robot with one datagram, its identity text
 * "cid:&lt;cid&gt;\n" followed by {@link Robot#identity()}.
 */
final class Discovery {
	static final String PORT_SETTING = "hugo.discover.port";

	private final RobotStandIn robots;
	private final DatagramSocket socket;

	/** Opens the port (0 = any free one) and points the setting at it. */
	Discovery(RobotStandIn robots, int port) throws IOException {
		this.robots = robots;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		System.setProperty(PORT_SETTING, String.valueOf(socket.getLocalPort()));
		Thread t = new Thread(this::serve, "robot-standin-discovery");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			DatagramPacket scan = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(scan);
				if (!new String(buf, 0, scan.getLength(), StandardCharsets.UTF_8).startsWith("discover"))
					continue;
				for (Robot robot : robots.robots()) {
					if (!robot.isOnline())
						continue;
					byte[] answer = ("cid:" + robot.cid() + "\n" + robot.identity()).getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(answer, answer.length, scan.getSocketAddress()));
					robot.log("answered a discovery scan from " + scan.getSocketAddress());
				}
			} catch (IOException e) {
				if (!socket.isClosed())
					System.out.println("[robot stand-in] discovery: " + e);
			}
		}
	}

	/** Closes the port; the setting is cleared if it still points here. */
	void stop() {
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		if (port.equals(System.getProperty(PORT_SETTING)))
			System.clearProperty(PORT_SETTING);
	}
}
