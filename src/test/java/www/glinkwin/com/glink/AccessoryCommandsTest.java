package www.glinkwin.com.glink;

import com.evrino.hugo.dev.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/** The 433 MHz accessory commands and the extension senders reach the robot. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryCommandsTest {
    @Rule
    public final TestName name = new TestName();
    private Host host;
    private RobotLink link;

    @Before
    public void linkRobot() throws Exception {
        host = Host.start(System.out, 0);
        link = new RobotLink(host, "ACC-" + name.getMethodName());
    }

    @After
    public void end() {
        if (host != null) host.close();
    }

    private void robotLogs(String line) throws InterruptedException {
        assertTrue("robot log: " + link.robot.log(), link.robot.awaitLog(line, 5000));
    }

    @Test
    public void send433cmd() throws Exception {
        link.client.send433cmd(0x103456, 3);
        robotLogs("433 send code 0x103456 key 3");
    }

    @Test
    public void send433add() throws Exception {
        link.client.send433add(0x103456, "Hall lamp");
        robotLogs("433 add code 0x103456 Hall lamp");
    }

    @Test
    public void send433delForgetsTheAccessoryAdded() throws Exception {
        link.client.send433add(0x103456, "Hall lamp");
        link.client.send433del(0x103456);
        robotLogs("433 delete code 0x103456 (Hall lamp)");
    }

    @Test
    public void sendExtIntCommand() throws Exception {
        link.client.sendExtIntCommand(42);
        robotLogs("extension 4 bytes 2a000000 (int 42)");
    }

    @Test
    public void sendExtCommandOfMoreThan255Bytes() throws Exception {
        byte[] command = new byte[300];
        Arrays.fill(command, (byte) 0x11);
        link.client.sendExtCommand(command, command.length);
        link.client.sendTranSmitString("after");
        robotLogs("extension 300 bytes 1111");
        robotLogs("transmit after");
    }

    @Test
    public void sendTranSmitString() throws Exception {
        link.client.sendTranSmitString("hello robot");
        robotLogs("transmit hello robot");
    }

    @Test
    public void ssudpSendString() throws Exception {
        link.client.ssudpSendString(0x81, "LED on");
        robotLogs("extension 6 bytes 4c4544206f6e");
    }

    @Test
    public void sendPacket() throws Exception {
        byte[] data = "door open".getBytes("UTF-8");
        link.client.sendPacket((byte) 0x80, data, data.length);
        robotLogs("transmit door open");
    }
}
