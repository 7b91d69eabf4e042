/*
 * Walks the Wi-Fi setup screens of the app with a Host and checks the result on the robots and the
 * cloud server that StandIns provides. robotWaiting powers on a robot that waits for setup, and
 * openWifiPage logs in a new user and reaches SmartConfigActivity. Each test then starts a setup
 * and reads the pager's current page, which shows whether the setup is still sending, has failed
 * or has succeeded. The QR test decodes the shown code with ZXing and checks the Wi-Fi and account
 * text it holds.
 */
package com.evrino.hugo.server;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.evrino.hugo.AlexaLoginActivity;
import com.evrino.hugo.GuideActivity;
import com.evrino.hugo.HelloActivity;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.robot.Robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Putting a robot on Wi-Fi: the power-on step, the Cooee + UDP handshake, the QR code. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    // the pages of SmartConfigActivity's pager
    private static final int MAIN = 0, SENDING = 1, FAILED = 2, SUCCESS = 3, ACCOUNT_FAILED = 4;
    /**
     * The password of every account these tests create.
     */
    private static final String PASSWORD = "Passw0rd1";

    private Host host;
    /**
     * Robots put into the waiting state; end() takes each one out of it again, whether or not its
     * test got that far.
     */
    private final List<Robot> waiting = new ArrayList<>();

    @After
    public void end() {
        for (Robot r : waiting) StandIns.wifiSetup().stopWaiting(r);
        if (host != null) host.close();
    }

    private static String unique(String prefix) {
        // Adds the nanosecond clock modulo 10^9 as at most six base-36 digits, so each test gets
        // its own names: for example 123456789 gives WIFI21i3v9.
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    /** A robot powered on and waiting to be put on Wi-Fi. */
    private Robot robotWaiting() throws Exception {
        Robot r = StandIns.robots().addRobot(unique("WIFI"), "pw", unique("SN"));
        StandIns.wifiSetup().waitForSetup(r);
        waiting.add(r);
        return r;
    }

    /** A new account with no robot logs in: the guide, its setup button, continue on the power-on step. */
    private String openWifiPage() {
        String user = unique("w");
        StandIns.cloud().addUser(user, user + "@example.com", PASSWORD);
        host = Host.start(System.out, 0);
        host.waitFor(LauncherActivity.class, 10000);
        host.click("activity_launch_login");
        host.waitFor(LoginActivity.class, 5000);
        // type returns the host, so the two fields are filled in one chain.
        host.type("activity_login_hugo_email", user).type("activity_login_hugo_password", PASSWORD);
        host.click("activity_login_hugo_login");
        host.waitFor(GuideActivity.class, 10000);
        host.click("hugo_feature_setup_button");
        host.waitFor(NetManagerActivity.class, 5000);
        host.click("hugo_power_continue");
        host.waitFor(SmartConfigActivity.class, 5000);
        // The Wi-Fi name is filled in after the screen opens, so the tests wait for it before they
        // type or start.
        host.waitFor("the Wi-Fi name", 5000, () -> host.text("showconnect").length() > 0);
        return user;
    }

    private int page() {
        return ((ViewPager) host.view("viewpager")).getCurrentItem();
    }

    private void waitForPage(int page) {
        // Waits up to 15 s for the pager to show the given page.
        host.waitFor("page " + page, 15000, () -> page() == page);
    }

    private void start(String wifiPassword) {
        host.type("play_text", wifiPassword);
        host.click("start_play");
    }

    @Test
    public void thePowerOnStepLeadsToTheWifiPageWithThePhonesNetwork() {
        openWifiPage();
        // The field is filled with the phone's current network as the host reports it, and the
        // start button is enabled.
        assertEquals("HomeWiFi", host.text("showconnect"));
        assertEquals(MAIN, page());
        assertTrue(host.view("start_play").isEnabled());
    }

    @Test
    public void theWaitingRobotIsPutOnWifiLinkedAndBoundThenSkipGoesHome() throws Exception {
        Robot robot = robotWaiting();
        String user = openWifiPage();
        start("secret");
        waitForPage(SUCCESS);
        // The robot's log shows that it joined with the SSID and password typed, the account
        // became its owner, and it left the waiting state.
        assertTrue(robot.awaitLog("joined Wi-Fi \"HomeWiFi\" with password \"secret\"", 1000));
        assertEquals(user, robot.owner());
        assertFalse(StandIns.wifiSetup().isWaiting(robot));
        assertTrue("the robot's version is read over the new link",
                robot.awaitLog("recv 0xAA cat /pilot-app/pilot-config/verinfo", 15000));
        host.click("skip_alexa_setup");
        host.waitFor(MainActivity.class, 10000);
    }

    @Test
    public void setUpAlexaFromTheDrawerPathOpensTheAlexaLogin() throws Exception {
        String user = unique("w");
        StandIns.cloud().addUser(user, user + "@example.com", PASSWORD);
        Robot first = StandIns.robots().addRobot(unique("WIFI"), "pw", unique("SN"));
        // Binding a first robot and storing the login makes the start go straight to MainActivity,
        // where hugo_configure leads to the same setup screens.
        StandIns.cloud().bindRobot(user, first.cid(), first.password(), first.serialNumber());
        RobotHome.storeUser(user, PASSWORD);
        Robot robot = robotWaiting();
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, 15000);
        host.click("hugo_configure");
        host.waitFor(NetManagerActivity.class, 5000);
        host.click("hugo_power_continue");
        host.waitFor(SmartConfigActivity.class, 5000);
        host.waitFor("the Wi-Fi name", 5000, () -> host.text("showconnect").length() > 0);
        start("secret");
        waitForPage(SUCCESS);
        assertEquals(user, robot.owner());
        host.click("setup_alexa");
        host.waitFor(AlexaLoginActivity.class, 10000);
    }

    @Test
    public void aRobotOfAnotherAccountRefusesItAndTheAccountFailedPageShows() throws Exception {
        String other = unique("o");
        StandIns.cloud().addUser(other, other + "@example.com", PASSWORD);
        Robot robot = robotWaiting();
        // The waiting robot already belongs to another account, so setup ends on the
        // account-failed page and its owner stays unchanged.
        robot.bindTo(other);
        openWifiPage();
        start("secret");
        waitForPage(ACCOUNT_FAILED);
        assertEquals(other, robot.owner());
    }

    @Test
    public void withNoRobotAnsweringTheWaitEndsOnTheFailurePage() {
        openWifiPage();
        start("secret");
        waitForPage(SENDING);
        // After 80 s with no robot answering, the pager is still on the sending page.
        host.advanceClock(80000);
        assertEquals(SENDING, page());
        // The extra 11 s makes 91 s in all, past the progress time, so the pager moves to the
        // failed page.
        host.advanceClock(11000);   // the 90 s of the progress are up
        assertEquals(FAILED, page());
    }

    @Test
    public void anEmptyWifiNameIsRefused() {
        openWifiPage();
        // With the Wi-Fi name emptied, start stays on the main page and shows the resource's
        // toast.
        host.type("showconnect", "");
        start("secret");
        host.settle(100);
        assertEquals(MAIN, page());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.evrino.hugo.R.string.WIFI_SmartConfig_connect_input_ssid),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theQrCodeHoldsTheWifiAndAccountItsBigViewTheSameAndRestartGoesThroughHello() throws Exception {
        String user = openWifiPage();
        host.type("play_text", "secret");
        host.click("start_qr");
        host.waitFor(QRCodeActivity.class, 5000);
        // Expected code text: a [wifi] line, then the SSID, the password and the username, each
        // ending in a newline, for example [wifi]\nHomeWiFi\nsecret\nw21i3v9\n.
        String expected = "[wifi]\nHomeWiFi\nsecret\n" + user + "\n";
        host.waitFor("the QR code", 5000, () -> qr() != null);
        assertEquals(expected, qr());
        host.click("img_qrcode");
        host.waitFor(BigQRCodeActivity.class, 5000);
        host.waitFor("the big QR code", 5000, () -> qr() != null);
        assertEquals(expected, qr());
        host.click("img_qrcode");
        host.waitFor(QRCodeActivity.class, 5000);
        // Restart leaves the QR screens and goes through HelloActivity.
        host.click("tv_qrcode_restart");
        host.waitFor(HelloActivity.class, 5000);
    }

    /** The text of the QR code in the screen's img_qrcode, null while it shows none. */
    private String qr() throws Exception {
        ImageView img = (ImageView) host.view("img_qrcode");
        // Until the image holds a bitmap, the screen is taken as showing no code yet, and null
        // lets the waits above keep polling.
        if (!(img.getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The bitmap's ARGB pixels are read row by row into one array, and ZXing's luminance
        // source takes them in that layout.
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        // The image is a drawn code, not a photo: read it as one (the finder search misreads some sizes).
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
