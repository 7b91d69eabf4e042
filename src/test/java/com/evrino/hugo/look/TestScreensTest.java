/*
 * Drives two screens through the Host on Robolectric and checks both the screen and the objects
 * behind it. The first test registers a user and a bound robot and stores the login, so the start
 * reaches MainActivity. It then opens the live screen, changes the robot's recording length
 * through a dialog and starts a recording. The second test opens the GL square screen, gestures on
 * it, and reads the square's renderer by reflection to check its rotation and scale.
 */
package com.evrino.hugo.look;

import android.view.View;
import android.widget.RadioButton;

import com.evrino.hugo.MainActivity;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.robot.Camera;
import standin.robot.Robot;

import static org.junit.Assert.assertEquals;

/** The test live screen and the GL square. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    private static final long WAIT = 20000;
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void theTestLiveScreenShowsTheRobotAndSetsItsRecordings() throws Exception {
        // The user, a robot bound to them with a 60 s recording length, and the stored login let
        // the app log in by itself at the start and reach MainActivity.
        StandIns.cloud().addUser("test_live", "test_live@example.com", "Secret123");
        Robot robot = StandIns.robots().addRobot("TSTLIV01", "pw1234", "SNTSTLIV01");
        robot.setAlexaLoggedIn(true);
        robot.setRecordSeconds(60);
        robot.bindTo("test_live");
        RobotHome.storeUser("test_live", "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, WAIT);
        host.waitFor("the robot online", WAIT, () -> host.view("hugo_home_status_online").getVisibility() == View.VISIBLE);

        host.open(".look.TestMonitorActivity", null);
        // The progress bar pb_video goes away once the live picture is showing, so the clicks
        // below act on a loaded screen.
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
        host.click("img_right");
        // The length dialog must open with its 60 s choice checked, matching the value set on the
        // robot above.
        host.waitFor("the robot's recording length", WAIT, () -> host.dialog() != null
                && ((RadioButton) host.view("fragment_record_dialog_rb_60")).isChecked());
        host.click("fragment_record_dialog_rb_300");
        // Picking 300 must change the value on the robot itself, not only the dialog's choice.
        host.waitFor("the new length", WAIT, () -> robot.recordSeconds() == 300);
        host.waitFor("the dialog to close", WAIT, () -> host.dialog() == null);

        host.click("imageButtonRecord");
        host.waitFor("the robot records", WAIT, () -> Camera.of(robot).recording());
        // The timer reads 00:01 only after the recording on the robot has begun.
        host.waitFor("the timer", WAIT, () -> host.text("mRecordingInfoTextView").equals("00:01"));
    }

    @Test
    public void aFlingTurnsTheSquareAndAPinchScalesIt() throws Exception {
        host = Host.start(System.out, 0);
        host.open(".look.TestActivity", null);
        AbstractMyRenderer square = renderer(host.waitFor(TestActivity.class, WAIT));
        host.swipe("content", "left");
        // Each gesture moves one value by a fixed step: a left swipe sets yrotate to 5, and an up
        // swipe sets xrotate to -5.
        assertEquals(5f, square.yrotate, 0);
        host.swipe("content", "up");
        assertEquals(-5f, square.xrotate, 0);
        host.pinch("content", "out");
        host.settle(100);
        // A pinch out scales by 0.05, so 1 becomes 1.05, and the screen shows a toast with the
        // expected text.
        assertEquals(1.05f, square.XScalef, 1e-6);
        assertEquals("放大", ShadowToast.getTextOfLatestToast());
        host.pinch("content", "in");
        host.pinch("content", "in");
        // Two pinches in take the scale from 1.05 down by 0.05 each time, 1.05 - 0.05 - 0.05 =
        // 0.95, and leave the rotation from the swipe at 5.
        assertEquals(0.95f, square.YScalef, 1e-6);
        assertEquals(5f, square.yrotate, 0);
    }

    /** What the square's view draws with: its renderer. */
    private static AbstractMyRenderer renderer(TestActivity screen) throws ReflectiveOperationException {
        // The renderer is the screen's private render field, read by reflection, so renaming that
        // field breaks this helper.
        Field f = TestActivity.class.getDeclaredField("render");
        f.setAccessible(true);
        return (AbstractMyRenderer) f.get(screen);
    }
}
