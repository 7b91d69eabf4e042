/*
 * Checks what the app's first start does in two cases. With no stored user, the launch screen
 * appears with its login and signup buttons visible. With a stored user and robots already in the
 * local device table, reaching home leaves those robots listed under that user in their insert
 * order.
 */
package com.evrino.hugo;

import android.view.View;

import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.database.UserHelper;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.server.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    /**
     * Shuts the app down after each test; skipped when start never assigned host.
     */
    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void withNoStoredUserTheStartOpensTheLaunchScreen() {
        host = Host.start(System.out, 0);
        host.waitFor(LauncherActivity.class, 10000);
        assertEquals(View.VISIBLE, host.view("activity_launch_login").getVisibility());
        assertEquals(View.VISIBLE, host.view("activity_launch_signup").getVisibility());
    }

    @Test
    public void theFirstStartBindsEveryStoredRobotToTheStoredUser() {
        // The user must exist in the cloud so the stored credentials can sign in; otherwise home
        // would not be reached.
        StandIns.cloud().addUser("old1", "old1@example.com", "Secret123");
        RobotHome.storeUser("old1", "Secret123");
        for (String cid : new String[]{"OLD0001", "OLD0002"}) {
            // Each robot is stored locally before the app starts, with its id doubling as its name
            // and its numeric settings zeroed, so the first start finds both.
            new DeviceHelper(RuntimeEnvironment.getApplication()).InsertDevice(cid, cid, "pw", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "");
        }
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, 20000);
        // The expected list keeps the insert order, so the binding must keep the table's order.
        assertEquals(Arrays.asList("OLD0001", "OLD0002"), new UserHelper(RuntimeEnvironment.getApplication()).getDevicesItem("old1"));
    }
}
