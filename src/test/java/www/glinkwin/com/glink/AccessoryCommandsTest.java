/*
 * Checks that each command sender of a linked client reaches the robot, by waiting for the line
 * the robot writes to its log. Before each test a Host starts and a RobotLink is made under an id
 * built from the test's name. After each test the Host is closed. The later tests check that a
 * second client's link, or a text answer, leaves the first client working. That covers an ongoing
 * download, a directory listing and a message handler registered on the first client.
 */
package www.glinkwin.com.glink;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrino.hugo.dev.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The 433 MHz accessory commands and the extension senders reach the robot; a client's link and
 * file transfers go on beside another client's.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryCommandsTest {
    /**
     * Gives each test its own robot id, for example ACC-send433cmd, so no two tests share a
     * robot's log.
     */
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
        // Waits up to 5 s for the line, and on failure prints the robot's whole log.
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
        // The delete line names the accessory given when it was added, so the robot kept it from
        // the add.
        robotLogs("433 delete code 0x103456 (Hall lamp)");
    }

    @Test
    public void sendExtIntCommand() throws Exception {
        link.client.sendExtIntCommand(42);
        // The int is sent as four bytes, low byte first: 42 is 0x2a, so the bytes are 2a 00 00 00.
        robotLogs("extension 4 bytes 2a000000 (int 42)");
    }

    @Test
    public void sendExtCommandOfMoreThan255Bytes() throws Exception {
        byte[] command = new byte[300];
        Arrays.fill(command, (byte) 0x11);
        link.client.sendExtCommand(command, command.length);
        link.client.sendTranSmitString("after");
        // A 300-byte command does not fit in 255; the log shows its full length and first bytes,
        // and the string sent after it still arrives.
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
        // The payload is the ASCII bytes of "LED on": 4c 45 44 20 6f 6e, six in all.
        robotLogs("extension 6 bytes 4c4544206f6e");
    }

    @Test
    public void sendPacket() throws Exception {
        byte[] data = "door open".getBytes("UTF-8");
        link.client.sendPacket((byte) 0x80, data, data.length);
        robotLogs("transmit door open");
    }

    @Test
    public void aDownloadGoesOnWhileAnotherClientLinksAndEndsItsTransfers() throws Exception {
        // 1536 × 1024 = 1572864 bytes of seeded random data, so a truncated or reordered copy
        // cannot match.
        byte[] data = new byte[1536 * 1024];   // about three seconds on the robot's link
        new Random(7).nextBytes(data);
        Files.write(link.robot.file("/mnt/UDISK/big.bin").toPath(), data);
        File local = File.createTempFile("big", ".bin");
        List<Integer> ends = new CopyOnWriteArrayList<>();
        SSUDPFtp ftp = new SSUDPFtp(link.client);
        // downLoadFile answers 0 when the download starts, and its callback reports each nonzero
        // result, which ends collects.
        assertEquals(0, ftp.downLoadFile(local.getPath(), "/mnt/UDISK/big.bin", 0, (r, v) -> { if (r != 0) ends.add(r); }));
        RobotLink other = new RobotLink(host, "ACC2-" + name.getMethodName());
        // A second client links and its transfer object is destroyed while the first download is
        // still running.
        new SSUDPFtp(other.client).destroy();
        host.waitFor("the download's end", 15000, () -> !ends.isEmpty());
        // The download reports exactly one end, with result 1, and the local copy equals the
        // robot's file byte for byte.
        assertEquals(Arrays.asList(1), ends);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        assertEquals(0, ftp.uploadFile(local.getPath(), "/mnt/UDISK/up.bin", 1, (r, v) -> { }));
        ftp.cancelUpload();
        // Cancelling an upload must bring the transfer back to idle within 3 s before it is
        // destroyed.
        host.waitFor("idle after the cancelled upload", 3000, () -> !ftp.isBusy());
        ftp.destroy();
    }

    @Test
    public void aTextAnswerToAClientOtherThanTheAppsLeavesItServiced() throws Exception {
        PrivateUdpQueue.getInstance();   // the app's private listener is set
        link.client.ssudpSendString(0xaa, "cat /mnt/UDISK/none");
        robotLogs("sent 0xAA");
        List<String> names = new CopyOnWriteArrayList<>();
        // The listing calls back once per entry, then once with a null file and the final result,
        // which is recorded as "end" plus that result.
        new SSUDPFtp(link.client).lsdir("/mnt/UDISK", (r, f) -> names.add(f == null ? "end " + r : f.name));
        host.waitFor("the listing", 5000, () -> names.contains("end 0"));
    }

    @Test
    public void aHandlerRegisteredBeforeAnotherClientIsMadeHearsItsLink() throws Exception {
        List<Integer> links = new CopyOnWriteArrayList<>();
        // The handler runs on the main looper and keeps the arg1 of each message whose what is
        // 257.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 257) links.add(msg.arg1);
            }
        };
        link.client.registerMsgHandle(handler);
        RobotLink other = new RobotLink(host, "ACC2-" + name.getMethodName());
        // The second client's place in SSUDPClientGroup.clientArrayList is what the handler on the
        // first client is expected to receive.
        int index = SSUDPClientGroup.clientArrayList.indexOf(other.client);
        host.waitFor("the other client's link", 5000, () -> links.contains(index));
        link.client.unregisterMsgHandle(handler);
    }
}
