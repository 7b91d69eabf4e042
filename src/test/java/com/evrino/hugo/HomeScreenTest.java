package com.evrino.hugo;

import android.content.Context;
import android.widget.Switch;

import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.server.LauncherActivity;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.robot.Robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/** The home screen (MainActivity) with a robot of the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The application context, used for string resources and the app's stored data.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
        TimeZone.setDefault(zone);
    }

    @Test
    public void homeShowsTheRobotOnlineThenOfflineWithTheDateAndProfile() throws Exception {
        RobotHome.account("homea", "HOMEA0001");
        host = RobotHome.start();
        // Formatted with an English locale as two-digit day, short month and four-digit year, the
        // form the home screen's date takes.
        assertEquals(new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH).format(new Date()), host.text("hugo_home_date"));
        host.click("hugo_home_drawer_menu").settle(200);
        assertEquals("homea", host.text("hugo_profile_name"));
        assertEquals("homea@example.com", host.text("hugo_profile_email"));

        // Going offline must swap the status views: offline becomes visible and online hidden.
        RobotHome.robot("HOMEA0001").setOnline(false);
        host.waitFor("the robot offline", 10000, () -> RobotHome.shows(host, "hugo_home_status_offline")
                && !RobotHome.shows(host, "hugo_home_status_online"));
    }

    @Test
    public void swipesMoveTheHeadAndEyesAShakeShakesTheHeadAndOnBatteryTheRobotRefuses() throws Exception {
        RobotHome.account("homeb", "HOMEB0001");
        Robot robot = RobotHome.robot("HOMEB0001");
        host = RobotHome.start();
        host.swipe("hugo_dance_icon", "left");
        // Each gesture maps to one motion the robot records: a left swipe turns the head left, an
        // up swipe moves the eyes, and a shake shakes the head.
        host.waitFor("the head turned left", 8000, () -> "turnhead left".equals(robot.lastMotion()));
        host.swipe("hugo_dance_icon", "up");
        host.waitFor("the eyes moved", 8000, () -> "turneye".equals(robot.lastMotion()));
        host.shake();
        host.waitFor("the head shaken", 8000, () -> "shake_head".equals(robot.lastMotion()));

        // On battery the robot refuses, so a right swipe brings only the battery-mode toast, and
        // the last motion stays shake_head.
        robot.setOnBattery(true);
        host.swipe("hugo_dance_icon", "right");
        host.waitFor("the battery-mode toast", 8000,
                () -> app.getString(R.string.Hugo_not_turn_battery_mode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("shake_head", robot.lastMotion());
    }

    @Test
    public void theDrawerSwitchReadsAndSetsFaceDetection() throws Exception {
        RobotHome.account("homec", "HOMEC0001");
        Robot robot = RobotHome.robot("HOMEC0001");
        // Set before start so the drawer switch reads it as on; tapping the container, not the
        // switch itself, turns detection off on the robot.
        robot.setFaceDetection(true);
        host = RobotHome.start();
        host.click("hugo_home_drawer_menu");
        host.waitFor("the switch on", 8000, () -> ((Switch) host.view("hugo_facedetect_on_off_switch")).isChecked());
        host.click("hugo_facedetect_on_off_switch_container");
        host.waitFor("the switch off", 8000, () -> !((Switch) host.view("hugo_facedetect_on_off_switch")).isChecked());
        assertFalse(robot.faceDetection());
    }

    @Test
    public void onlineTheAppSyncsTimeZoneAndCountryRemindsOfAlexaAndOffersTheUpdate() throws Exception {
        // Set before the app starts so the start-up exchange sends this zone; Kolkata is
        // GMT+05:30, as asserted below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        RobotHome.account("homed", "HOMED0001");
        Robot robot = RobotHome.robot("HOMED0001");
        // Unlinked, so the Alexa reminder comes up after the update.
        robot.setAlexaLoggedIn(false);
        // The note "Faster moves" is what identifies the update offer on screen.
        robot.offerUpdate("30400", "2026-01-02", "Faster moves");
        host = RobotHome.start();
        host.waitFor("the update offer", 8000, () -> host.screen().contains("Faster moves"));
        host.dialogButton(app.getString(R.string.Update_now));
        host.waitFor("the confirmation", 3000, () -> host.screen().contains(app.getString(R.string.update_robot_tip_robotUpdate)));
        host.dialogButton(app.getString(R.string.OK));
        // The robot logs "upgraded to 30400" only after both Update now and the confirmation's OK.
        RobotHome.await(host, robot, "upgraded to 30400");

        // The null checks let the wait keep polling while no dialog, or one without a message
        // view, is up.
        host.waitFor("the Alexa reminder", 8000, () -> host.dialog() != null
                && host.dialog().findViewById(android.R.id.message) != null
                && app.getString(R.string.alexa_setup_msg_3).equals(
                        ((android.widget.TextView) host.dialog().findViewById(android.R.id.message)).getText().toString()));
        host.dialogButton(app.getString(R.string.No_Reminder)).settle(100);
        // "No reminder" clears the app's flag for asking about Alexa again.
        assertFalse(DataUtils.needCheckAlexa(app));

        RobotHome.await(host, robot, "country code");
        assertEquals("Asia/Kolkata", robot.timeZone());
        assertEquals("GMT+05:30", robot.timeZoneGmt());
        // The country code sent is US, and the app's stored soft version for the robot still reads
        // 30312 after the upgrade.
        assertEquals("US", robot.countryCode());
        assertEquals(30312, new DeviceHelper(app).getSoftVersion("HOMED0001"));
    }

    @Test
    public void anUpdateStartTheRobotMissesClosesTheWaitDialog() throws Exception {
        RobotHome.account("homeg", "HOMEG0001");
        Robot robot = RobotHome.robot("HOMEG0001");
        robot.offerUpdate("30400", "2026-01-02", "Faster moves");
        host = RobotHome.start();
        host.waitFor("the update offer", 8000, () -> host.screen().contains("Faster moves"));
        // The robot goes offline while the offer is still open, so the confirmed update cannot
        // reach it.
        robot.setOnline(false);
        host.waitFor("the robot offline", 10000, () -> RobotHome.shows(host, "hugo_home_status_offline"));
        host.dialogButton(app.getString(R.string.Update_now));
        host.waitFor("the confirmation", 3000, () -> host.screen().contains(app.getString(R.string.update_robot_tip_robotUpdate)));
        host.dialogButton(app.getString(R.string.OK));
        // The wait dialog closes anyway, and the robot logs no upgrade.
        host.waitFor("the wait dialog closed", 8000, () -> !(host.dialog() instanceof HubbleAlertDialog));
        assertFalse(robot.log().stream().anyMatch(l -> l.startsWith("upgraded")));
    }

    @Test
    public void theRobotUpdateCheckRunsOnceADay() throws Exception {
        RobotHome.account("homee", "HOMEE0001");
        Robot robot = RobotHome.robot("HOMEE0001");
        host = RobotHome.start();
        RobotHome.await(host, robot, "country code");
        // Logs out and back in within the same app run.
        host.click("hugo_home_drawer_menu").settle(200).click("hugo_profile_account_logout").dialogButton(app.getString(R.string.Yes));
        host.waitFor(LauncherActivity.class, 5000);
        host.click("activity_launch_login").settle(200).type("activity_login_hugo_email", "homee")
                .type("activity_login_hugo_password", "Secret123").click("activity_login_hugo_login");
        // Two send_country_code commands, one per log-in, show that both start-up exchanges ran;
        // the version query was still sent only once.
        host.waitFor("the checks after logging in again", 15000,
                () -> RobotHome.count(robot, "recv 0xAA JSONCMD_{\"cmd\":\"send_country_code\"") == 2);
        assertEquals(1, RobotHome.count(robot, "remote_quer_ver"));
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        RobotHome.account("homef", "HOMEF0001");
        host = RobotHome.start();
        // The first back shows the exit tip, and the second ends the app, which Host reports as
        // AppExit with status 0.
        host.back();
        assertEquals(app.getString(R.string.app_exit_tip), ShadowToast.getTextOfLatestToast());
        Host.AppExit exit = assertThrows(Host.AppExit.class, () -> host.back());
        assertEquals(0, exit.status);
    }
}
