package www.glinkwin.com.glink;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;

import java.io.IOException;

import standin.robot.Robot;
import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/** A robot of the robot stand-in and a library client linked to it, built as DeviceList builds one. */
final class RobotLink {
    final Robot robot;
    final SSUDPClient client;

    RobotLink(Host host, String cid) throws IOException {
        robot = StandIns.robots().addRobot(cid, "pw-" + cid, "SN-" + cid);
        client = new SSUDPClient(new ClientConfig(cid, "pw-" + cid, "00112233445566778899aabbccddeeff"));
        SSUDPClientGroup.getInstance().addClient(client);
        host.waitFor("the link to " + cid, 10000, () -> client.device.linkStatus >= 9 && robot.log().contains("recv 0x01 " + client.clientCfg.strhostid));
    }
}
