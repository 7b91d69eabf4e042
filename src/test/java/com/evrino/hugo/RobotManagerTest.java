/*
 * Drives the robot manager screen with an account holding two robots, where the one that is not
 * the stored default is set offline. The test opens the manager from the home drawer and checks
 * the current robot's id and Wi-Fi icon, plus the other robot's row and its offline icon. It then
 * taps that row and expects the switch to happen with the offline toast, the rows swapped and the
 * stored default id changed. Back on home, the newly active robot must show offline.
 */
package com.evrino.hugo;

import android.content.Context;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.util.DataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The robot manager (HugoDeviceMangerActivity). */
@RunWith(RobolectricTestRunner.class)
public class RobotManagerTest {
    /**
     * The application context gives both the stored default robot id and the toast string the
     * switch is expected to show.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    /**
     * Shuts the app down after each test so the next one starts fresh; skipped when the start
     * failed before host was set.
     */
    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void theManagerListsTheRobotsWithTheirStateAndSwitchesTheActiveOne() throws Exception {
        RobotHome.account("mana", "MANA0001", "MANA0002");
        host = RobotHome.start();
        String first = DataUtils.get_DefaultCamStrcid(app);
        // The stored default can be either robot, so the other id is derived from it: a default of
        // MANA0001 makes the second MANA0002, anything else makes it MANA0001.
        String second = first.equals("MANA0001") ? "MANA0002" : "MANA0001";
        RobotHome.robot(second).setOnline(false);

        host.click("hugo_home_drawer_menu").settle(200).click("hugo_profile_device_manger");
        host.waitFor(HugoDeviceMangerActivity.class, 5000);
        assertEquals(first, host.text("tv_currentClient_cid"));
        assertTrue(RobotHome.showsIcon(host, "img_currentClient_status", R.drawable.ic_img_wifi_4));
        assertEquals(second, host.text("tv_robot_name"));
        // The offline icon may arrive after the screen opens, so it is polled rather than asserted
        // at once.
        host.waitFor("the other robot offline", 8000, () -> RobotHome.showsIcon(host, "img_robot_status", R.drawable.ic_img_offline));

        host.item(second);
        host.waitFor("the switch", 3000, () -> host.text("tv_currentClient_cid").equals(second));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.setting_device_offline)));
        assertEquals(first, host.text("tv_robot_name"));
        assertEquals(second, DataUtils.get_DefaultCamStrcid(app));

        host.click("layout_left");
        host.waitFor(MainActivity.class, 5000);
        host.waitFor("the now active robot offline", 5000, () -> RobotHome.shows(host, "hugo_home_status_offline"));
    }
}
