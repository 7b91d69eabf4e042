package www.glinkwin.com.glink;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.robot.Robot;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LAN discovery finds the robots on the phone's network and gives each one's identity. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private Host host;

    @After
    public void end() {
        // This runs after every test, even a failed one, so discovery is closed whatever point the
        // test reached.
        SSUDPClient.discoverClose();
        // host stays null when Host.start threw, so only a host that started is closed.
        if (host != null) host.close();
    }

    @Test
    public void aScanFindsTheRobotWithItsIdentity() throws Exception {
        host = Host.start(System.out, 0);
        Robot robot = StandIns.robots().addRobot("DSC-scan", "pw", "SN-DSC");
        assertEquals(0, SSUDPClient.discoverOpen(RuntimeEnvironment.getApplication()));
        String identity = "cid:DSC-scan\n" + robot.identity();
        List<String> found = new ArrayList<>();
        byte[] devdata = new byte[1024];
        for (int scans = 0; scans < 3 && !found.contains(identity); scans++) {   // a caller scans again
            assertEquals(0, SSUDPClient.discoverScan());
            // Drains every result of one scan. discoverResult fills devdata and returns the
            // entry's length, and the loop stops at the first return of 0 or less.
            for (int n; (n = SSUDPClient.discoverResult(devdata)) > 0; )
                found.add(new String(devdata, 0, n, StandardCharsets.UTF_8));
        }
        assertTrue(found.toString(), found.contains(identity));
    }
}
