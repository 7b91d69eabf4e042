package www.glinkwin.com.glink;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrino.hugo.dev.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SSUDPUpdate tells which robot needs the package it ships and pushes it to that robot. */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePushTest {
    /**
     * The name of the package asset in the test application. The robot is expected to store it
     * under this same name below /mnt/UDISK/upgrade/.
     */
    static final String PACKAGE = "311d216456c6428e271a1216978c9faa.tar.zip";
    /**
     * The robot's identity text without its app ver line, which each test appends for itself.
     */
    static final String MODEL = "name:[GLINK]YT_3610\nhard ver:1\ncpu:jzt10\nos:linux-3.10.14\nos release ver:3.2.2\n";
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void theRobotThatNeedsItGetsThePackageAndIsUpdated() throws Exception {
        host = Host.start(System.out, 0);
        RobotLink link = new RobotLink(host, "FW-push");
        link.robot.setIdentity(MODEL + "app ver:24\n");
        byte[] identity = link.robot.identity().getBytes("UTF-8");
        SSUDPUpdate update = SSUDPUpdate.getInstance();
        assertTrue(update.isNeedUpdate(identity, 0, identity.length));
        assertEquals(24, update.getVersion(identity, 0, identity.length));

        final List<Integer> answers = new ArrayList<>();
        update.context = RuntimeEnvironment.getApplication();
        update.mClient = link.client;
        // Records each message's what value in arrival order, so the check below sees both the
        // messages and their order.
        update.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what);
            }
        };
        update.updateStart();
        update.updateNow();
        // Waits up to 5000 ms for MSG_UPDATE_OK before ending the update.
        host.waitFor("the robot's answers", 5000, () -> answers.contains(SSUDPUpdate.MSG_UPDATE_OK));
        update.updateEnd();

        // There must be exactly two answers: the receipt first, then the success. Any extra or
        // missing message fails this check.
        assertEquals(Arrays.asList(SSUDPUpdate.MSG_UPDATE_RECVED_OK, SSUDPUpdate.MSG_UPDATE_OK), answers);
        File received = link.robot.file("/mnt/UDISK/upgrade/" + PACKAGE);
        assertArrayEquals(asset(PACKAGE), Files.readAllBytes(received.toPath()));
        // The identity is read again after the push. It now gives version 25 and no longer calls
        // for the package.
        identity = link.robot.identity().getBytes("UTF-8");
        assertEquals(25, update.getVersion(identity, 0, identity.length));
        assertFalse(update.isNeedUpdate(identity, 0, identity.length));
    }

    @Test
    public void aRobotOfAnotherHardwareIsNotOfferedThePackage() throws Exception {
        // This differs from the first test's identity only in hard ver:1 becoming hard ver:10,
        // with the same app ver:24 that needed the package there.
        byte[] identity = MODEL.replace("hard ver:1", "hard ver:10").concat("app ver:24\n").getBytes("UTF-8");
        assertFalse(SSUDPUpdate.getInstance().isNeedUpdate(identity, 0, identity.length));
    }

    /**
     * Reads a whole asset of the test application into memory. read returns -1 at the end of the
     * asset, which ends the loop.
     */
    private static byte[] asset(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }
}
