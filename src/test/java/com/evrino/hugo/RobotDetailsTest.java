/*
 * Binds two robots with different Alexa versions to one account, then checks that the details
 * screen shows the default robot's cid, serial and versions. Removing that robot switches the app
 * to the other one and unbinds the removed robot at the server. Removing the last robot leads to
 * NetManagerActivity and unbinds that one too.
 */
package com.evrino.hugo;

import android.content.Context;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.server.NetManagerActivity;
import com.evrino.hugo.util.DataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Robot details (HugoDeviceDetailsActivity) and removing robots. */
@RunWith(RobolectricTestRunner.class)
public class RobotDetailsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void detailsShowTheRobotAndRemovingSwitchesToTheOtherRobotThenLeadsToSetup() throws Exception {
        RobotHome.account("deta", "DETA0001", "DETA0002");
        RobotHome.robot("DETA0001").setAlexaVersions("2.1", "3.4.1");
        RobotHome.robot("DETA0002").setAlexaVersions("2.2", "3.4.2");
        host = RobotHome.start();
        // Which robot the app takes as default is not fixed, so the test reads it and derives the
        // other.
        String first = DataUtils.get_DefaultCamStrcid(app);
        String second = first.equals("DETA0001") ? "DETA0002" : "DETA0001";

        details();
        assertEquals(first, host.text("hugo_cid_number"));
        assertEquals("SN-" + first, host.text("hugo_sn_number"));
        // charAt(7) is the cid's last digit, which ties it to the versions set above: DETA0002
        // expects software 3.4.2 and hardware 2.2.
        host.waitFor("the versions", 8000, () -> host.text("hugo_software_version").equals("3.4." + first.charAt(7)));
        assertEquals("2." + first.charAt(7), host.text("hugo_hardware_version"));

        host.click("hugo_device_remove").dialogButton(app.getString(R.string.Yes));
        host.waitFor("the switch to the other robot", 8000, () -> host.screen().contains("(" + second + ")"));
        host.dialogButton("OK");
        host.waitFor(MainActivity.class, 5000);
        assertEquals(second, DataUtils.get_DefaultCamStrcid(app));
        // Queried with the app's own session token; the serials in the answer show which robots
        // are still bound.
        String bound = RobotHome.robotsAtServer(Global.getInstance().getToken());
        assertFalse(bound, bound.contains("SN-" + first));
        assertTrue(bound, bound.contains("SN-" + second));

        details();
        assertEquals(second, host.text("hugo_cid_number"));
        host.click("hugo_device_remove").dialogButton(app.getString(R.string.Yes));
        host.waitFor(NetManagerActivity.class, 8000);
        // After the last removal, the check uses a new session from logIn, which ends the app's
        // session.
        assertFalse(RobotHome.robotsAtServer(RobotHome.logIn("deta")).contains("SN-" + second));
    }

    /**
     * Opens the drawer, settles, then opens the robot details screen.
     */
    private void details() {
        host.click("hugo_home_drawer_menu").settle(200).click("hugo_profile_device_details");
        host.waitFor(HugoDeviceDetailsActivity.class, 5000);
    }
}
