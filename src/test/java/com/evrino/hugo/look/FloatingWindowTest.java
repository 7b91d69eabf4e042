/*
 * Covers the second live screen and the floating live-video window that can replace it. home()
 * sets up an online robot and starts the app on the home screen; the overlay permission is granted
 * per test through ShadowSettings. floatingWindow() waits for exactly one overlay whose video view
 * is rendering. videoStops() counts the robot's "video stopped" log lines, which show that each
 * way of ending the window or screen stops the robot's video.
 */
package com.evrino.hugo.look;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evrino.hugo.MainActivity;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;


import com.evrino.hugo.look.service.FloatingWindowService;

import standin.robot.Camera;
import standin.robot.Robot;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The second live screen, its floating live-video window, and the screen that asks to show that window. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    /**
     * Time limit in milliseconds for every wait in this class.
     */
    private static final long WAIT = 20000;
    private Host host;
    private Robot robot;

    @After
    public void end() {
        if (host != null) host.close();
    }

    /** A stored user whose robot is online; the app runs to the home screen. */
    private void home(String name, String cid) throws Exception {
        // The user is added to the cloud and stored on the phone, and the robot is bound to it, so
        // the start signs in and shows the robot online.
        StandIns.cloud().addUser(name, name + "@example.com", "Secret123");
        robot = StandIns.robots().addRobot(cid, "pw1234", "SN" + cid);
        robot.setAlexaLoggedIn(true);
        robot.bindTo(name);
        RobotHome.storeUser(name, "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, WAIT);
        host.waitFor("the robot online", WAIT, () -> host.view("hugo_home_status_online").getVisibility() == View.VISIBLE);
    }

    /** The floating window, once it shows the robot's picture. */
    private View floatingWindow() {
        host.waitFor("the floating window's picture", WAIT, () -> host.overlays().size() == 1
                && ((SYWRealVideoViewGL) ((ViewGroup) host.view("ry_video")).getChildAt(0)).glRender.showEnable);
        return host.overlays().get(0);
    }

    private int videoStops() {
        return (int) robot.log().stream().filter("video stopped"::equals).count();
    }

    @Test
    public void leavingTheSecondLiveScreenHandsOverToTheFloatingWindowWhichExpandsBack() throws Exception {
        home("float_hand", "FLTHND01");
        ShadowSettings.setCanDrawOverlays(true);
        // Granting the permission beforehand lets leaving the screen hand over to the floating
        // window.
        host.open(".look.Monitor2Activity", null);
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
        host.click("imageButtonMic");
        host.click("imageButtonPlayback");
        host.click("img_right");
        host.waitFor("the settings", WAIT, () -> host.dialog() != null);
        host.click("sw_picture");
        host.back();
        host.home();
        // Pressing home with the mic and speaker on moves the live video into the overlay.
        floatingWindow();

        // The count is taken before expanding, since expanding ends the window's video once while
        // the live screen starts its own.
        int stops = videoStops();
        host.click("btn_expand");
        host.waitFor(MonitorActivity.class, WAIT);
        assertTrue(host.overlays().isEmpty());
        assertTrue("the mic stays on", host.view("imageButtonMic").isSelected());
        assertTrue("the robot's voice stays on", host.view("imageButtonPlayback").isSelected());
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
        assertEquals("the window's video ended", stops + 1, videoStops());
    }

    /** Opens a screen whose media players refuse calls in a wrong state (e.g. stop() while idle), as a phone's do. */
    static void openStrict(Host host, String screen, android.os.Bundle extras) {
        // The property is set only around the open, so media players created then refuse
        // wrong-state calls; the finally clears it even if the open throws.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        try {
            host.open(screen, extras);
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void withoutTheOverlayPermissionLeavingTheSecondLiveScreenEndsItsVideo() throws Exception {
        home("float_none", "FLTNON01");
        openStrict(host, ".look.Monitor2Activity", null);   // left with no photo taken
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
        host.click("imageButtonMic");
        host.click("img_right");
        host.waitFor("the settings", WAIT, () -> host.dialog() != null);
        host.click("sw_picture");
        host.back();
        host.home();
        host.waitFor(MainActivity.class, WAIT);
        host.settle(500);
        assertTrue(host.overlays().isEmpty());
        // Without the permission, no overlay appears and the video stops exactly once.
        assertEquals(1, videoStops());
    }

    @Test
    public void theFloatingWindowMovesWithAFingerAndItsCloseStopsIt() throws Exception {
        home("float_move", "FLTMOV01");
        ShadowSettings.setCanDrawOverlays(true);
        host.open(".look.Test2Activity", null);
        View window = floatingWindow();
        // Opening again must reuse the existing window rather than add one.
        host.open(".look.Test2Activity", null);
        host.settle(500);
        assertEquals("a second start keeps the one window", 1, host.overlays().size());
        // The layout params are updated in place, so this one reference shows each move.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = at.x, y = at.y;
        host.drag("ry_video", "right");
        // A drag to the right changes only x; a drag down then raises y.
        assertTrue(at.x > x);
        assertEquals(y, at.y);
        host.drag("ry_video", "down");
        assertTrue(at.y > y);

        host.click("btn_delete");
        host.waitFor("the window to close", WAIT, () -> host.overlays().isEmpty());
        host.waitFor("the robot stops the video", WAIT, () -> videoStops() == 1);
    }

    @Test
    public void withoutThePermissionTheScreenAsksForItThenTheWindowShowsUntilAMuteNotice() throws Exception {
        home("float_ask", "FLTASK01");
        host.open(".look.Test2Activity", null);
        floatingWindow();
        // Without the permission, the screen asks for it; once the window shows, the asking screen
        // closes back to home.
        host.waitFor("the asking screen to close", WAIT, () -> host.top() instanceof MainActivity);

        // A mute notice from the robot closes the window and stops its video.
        Camera.of(robot).sendMuteNotice(true);
        host.waitFor("the window to close", WAIT, () -> host.overlays().isEmpty());
        host.waitFor("the robot stops the video", WAIT, () -> videoStops() == 1);
    }

    @Test
    public void theWindowServiceStartedWithoutThePermissionOrRestartedWithNoIntentRunsAndStops() throws Exception {
        home("float_bare", "FLTBAR01");
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, FloatingWindowService.class).putExtra("voice", 1).putExtra("mic", 1);
        // Started without the permission, the service shows no overlay before it is stopped.
        app.startService(start);
        host.settle(300);
        app.stopService(start);
        host.settle(300);
        assertTrue(host.overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        FloatingWindowService restarted = Robolectric.buildService(FloatingWindowService.class).create().get();
        // A null intent with the retry flag stands for the system restarting a sticky service;
        // with the permission the window shows, and onDestroy removes it.
        restarted.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);   // the system's restart of a sticky service
        assertEquals(1, host.overlays().size());
        restarted.onDestroy();
        assertTrue(host.overlays().isEmpty());
    }
}
