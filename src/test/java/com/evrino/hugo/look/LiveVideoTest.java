/*
 * Robolectric tests that drive the app through the live-video part of the media hub against a
 * simulated robot and check both the screens and what the robot logs or records. Each test calls
 * hub first, which builds the robot, starts the Host and walks to the hub, and most tests then
 * call live, which waits until the robot's picture arrives. The helpers picture, mostly, sky and
 * grass crop a screenshot of the video view and test colour bands to prove the scene is really
 * drawn. decodedSize and the last test read the private decoder field by reflection. end closes
 * the host after every test.
 */
package com.evrino.hugo.look;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrino.hugo.R;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.util.DataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.robot.Camera;
import standin.robot.Robot;
import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoView;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Live video: the media hub, the live picture and its controls, snapshot, recording on the robot, the file chooser. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    /**
     * Timeout in milliseconds for every wait in these tests: twenty seconds, long enough for
     * login, linking and the first decoded frame.
     */
    private static final long WAIT = 20000;
    /**
     * Set by hub and closed by end after each test; it stays null if hub fails before Host.start
     * returns.
     */
    private Host host;
    /**
     * The simulated robot for the current test; tests read its log, motions and camera state to
     * check what the app sent.
     */
    private Robot robot;

    @After
    public void end() {
        // The null check covers a test that failed in RobotHome.mediaRobot, before the host
        // existed.
        if (host != null) host.close();
    }

    /** A stored user whose robot (version soft) comes online on the home screen; the app runs to the media hub. */
    private void hub(String name, String cid, int soft) throws Exception {
        // The robot is created before the host starts, so the app finds it already registered when
        // it comes up and brings it online on the home screen.
        robot = RobotHome.mediaRobot(name, cid, soft);
        host = Host.start(System.out, 0);
        RobotHome.toMediaHub(host, robot);
    }

    /** From the hub to the live screen, until the robot's picture comes. */
    private MonitorActivity live() {
        // The progress bar pb_video hides once the first frame is drawn, so waiting for GONE means
        // the picture is there and not just the activity.
        host.click("ly_look_moniter");
        MonitorActivity monitor = host.waitFor(MonitorActivity.class, WAIT);
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
        return monitor;
    }

    /**
     * What the screen shows in the live picture's place: its left half above the tool bar (the
     * labels over the picture are on the right and at the bottom).
     */
    private String decodedSize() throws ReflectiveOperationException {
        View video = ((ViewGroup) host.view("videoview")).getChildAt(0);
        // mDecoder is private in the GL view, so it is read by reflection; the result is the
        // decoder's current width and height joined as "WxH", for example "1920x1080".
        java.lang.reflect.Field f = SYWRealVideoViewGL.class.getDeclaredField("mDecoder");
        f.setAccessible(true);
        www.glinkwin.com.glink.decoder.FFmpeg decoder = (www.glinkwin.com.glink.decoder.FFmpeg) f.get(video);
        return decoder.videow + "x" + decoder.videoh;
    }

    /**
     * Screenshots the whole window, then crops from the video view's window position a region half
     * its width and 7/10 of its height; a 1280x720 view gives a 640x504 bitmap.
     */
    private Bitmap picture() throws IOException {
        View video = ((ViewGroup) host.view("videoview")).getChildAt(0);
        // The crop relies on the first child of videoview being the GL view the app builds for the
        // live picture.
        assertTrue(video instanceof SYWRealVideoViewGL);
        // nanoTime makes each file name unique, so repeated calls in one test never overwrite each
        // other; the file is deleted once it is decoded.
        File png = host.screenshot(new File("target/live-" + System.nanoTime() + ".png"));
        Bitmap screen = decode(png);
        png.delete();
        int[] at = new int[2];
        video.getLocationInWindow(at);
        return Bitmap.createBitmap(screen, at[0], at[1], video.getWidth() / 2, video.getHeight() * 7 / 10);
    }

    private static Bitmap decode(File f) throws IOException {
        // BitmapFactory decodes the PNG bytes from memory; the result is null if the bytes are not
        // an image the platform can read.
        byte[] b = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** Whether most pixels of the rows from..to (fractions of the height) are of that kind. */
    private static boolean mostly(Bitmap b, double from, double to, java.util.function.IntPredicate kind) {
        // n counts matching samples and of counts all samples; only every second row and column is
        // read.
        int n = 0, of = 0;
        // Row bounds come from the fractions: with a 504-pixel-high bitmap, 0.03 to 0.45 gives
        // rows 15 up to 225, and the upper bound is capped at the height so a "to" of 1 stays in
        // range.
        for (int y = (int) (from * b.getHeight()); y < Math.min(b.getHeight(), (int) (to * b.getHeight())); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2, of++) if (kind.test(b.getPixel(x, y))) n++;
        }
        // Needs strictly more than 70% of the samples to match; an empty row range leaves of at 0
        // and returns false, so a wrong crop never passes.
        return n > of * 0.7;
    }

    private static boolean sky(int c) {
        // Blue must beat red by more than 40 and also beat green: (100, 150, 200) counts as sky
        // because 200 > 140 and 200 > 150, while a grey (150, 150, 150) does not.
        return Color.blue(c) > Color.red(c) + 40 && Color.blue(c) > Color.green(c);
    }

    private static boolean grass(int c) {
        // Green must beat both red and blue by more than 40: (60, 180, 90) is grass, but (150,
        // 180, 90) fails on red.
        return Color.green(c) > Color.red(c) + 40 && Color.green(c) > Color.blue(c) + 40;
    }

    private static String text(int id) {
        // Resolves a string resource in the test application, so text checks follow the app's
        // current locale values.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theHubOpensPhotosRecordingsLiveVideoAndVoice() throws Exception {
        // Each hub tile opens its own screen and layout_left returns to the hub before the next
        // tile is tried; the voice tile is checked for visibility before it is clicked.
        hub("live_hub", "LIVHUB01", 30313);
        host.click("ly_look_photos");
        host.waitFor(PhotoWallActivity.class, WAIT);
        host.click("layout_left");
        host.waitFor(LookMainActivity.class, WAIT);
        host.click("ly_look_record");
        host.waitFor(RecordListActivity.class, WAIT);
        host.click("layout_left");
        host.waitFor(LookMainActivity.class, WAIT);
        live();
        host.click("layout_left");
        host.waitFor(LookMainActivity.class, WAIT);
        assertEquals(View.VISIBLE, host.view("ly_look_voice").getVisibility());
        host.click("ly_look_voice");
        host.waitFor(VoiceActivity.class, WAIT);
    }

    @Test
    public void aMutedRobotIsRefusedAndItsMuteNoticeEndsTheLivePicture() throws Exception {
        hub("live_mute", "LIVMUT01", 30312);
        // While the robot is muted, the app must refuse the live screen: a toast with mute_tips
        // appears and the hub stays on top.
        robot.setMute(true);
        host.click("ly_look_moniter");
        host.waitFor("the mute toast", WAIT, () -> text(R.string.mute_tips).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(LookMainActivity.class, host.top().getClass());

        robot.setMute(false);
        live();
        // A mute notice that arrives during live video must raise a dialog with the same text;
        // confirming it returns to the hub, and the robot must log that its video stopped.
        Camera.of(robot).sendMuteNotice(true);
        host.waitFor("the mute dialog", WAIT, () -> host.dialog() != null);
        assertEquals(text(R.string.mute_tips), ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.dialogButton("OK");
        host.waitFor(LookMainActivity.class, WAIT);
        host.waitFor("the robot stops the video", WAIT, () -> robot.log().contains("video stopped"));
    }

    @Test
    public void theLivePictureShowsPausesResumesAndGoesToPictureInPicture() throws Exception {
        hub("live_pic", "LIVPIC01", 30312);
        MonitorActivity monitor = live();
        // A second of settling lets frames keep arriving, so the screenshot shows the scene and
        // not the first partial frame.
        host.settle(1000);
        Bitmap shown = picture();
        // the robot's scene: sky above, grass below (the crop is the top 7/10 of the picture)
        assertTrue("sky at the top", mostly(shown, 0.03, 0.45, LiveVideoTest::sky));
        assertTrue("grass at the bottom", mostly(shown, 0.9, 1, LiveVideoTest::grass));

        // The switch container toggles the pause switch; once checked, two screenshots taken a
        // second apart must be identical, and after unchecking they must differ.
        host.click("hugo_monitor_on_off_switch_container");
        assertTrue(((CompoundButton) host.view("hugo_monitor_on_off_switch")).isChecked());
        host.settle(500);
        Bitmap paused = picture();
        host.settle(1000);
        assertTrue("the paused picture stands still", paused.sameAs(picture()));
        host.click("hugo_monitor_on_off_switch_container");
        host.settle(1000);
        assertFalse("the picture moves again", paused.sameAs(picture()));

        // img_right opens the settings dialog, sw_picture turns picture-in-picture on, back closes
        // the dialog, and home must then keep the same MonitorActivity alive in picture-in-picture
        // mode with its bottom tool bar hidden.
        host.click("img_right");
        host.waitFor("the settings", WAIT, () -> host.dialog() != null);
        host.click("sw_picture");
        host.back();
        host.home();
        assertSame(monitor, host.top());
        assertTrue(monitor.isInPictureInPictureMode());
        assertEquals(View.GONE, host.view("videoview_bottomtool_layout").getVisibility());
        assertFalse(monitor.isFinishing());
    }

    @Test
    public void leavingWithoutPictureInPictureEndsTheLiveVideo() throws Exception {
        hub("live_leave", "LIVLEA01", 30312);
        MonitorActivity monitor = live();
        // Without picture-in-picture turned on, home must destroy the live screen and the robot
        // must log that its video stopped.
        host.home();
        host.waitFor("the live screen to close", WAIT, monitor::isDestroyed);
        host.waitFor("the robot stops the video", WAIT, () -> robot.log().contains("video stopped"));
    }

    @Test
    public void draggingThePicturePansAndTiltsTheRobot() throws Exception {
        hub("live_drag", "LIVDRG01", 30312);
        live();
        // A drag to the right must end with a pan motion whose number after "pan " (4 characters)
        // is positive; an upward drag gives a tilt whose number after "tilt " (5 characters) is
        // negative.
        host.drag("videoview", "right");
        host.waitFor("a pan", WAIT, () -> robot.lastMotion() != null && robot.lastMotion().startsWith("pan "));
        assertTrue(robot.lastMotion(), Integer.parseInt(robot.lastMotion().substring(4)) > 0);
        host.drag("videoview", "up");
        host.waitFor("a tilt", WAIT, () -> robot.lastMotion().startsWith("tilt "));
        assertTrue(robot.lastMotion(), Integer.parseInt(robot.lastMotion().substring(5)) < 0);
        // The robot camera's head position in its first element must have moved to a positive
        // value after the pan.
        assertTrue(Camera.of(robot).head()[0] > 0);
    }

    @Test
    public void switchingTheResolutionBringsPicturesOfTheNewSize() throws Exception {
        hub("live_res", "LIVRES01", 30312);
        live();
        // The robot streams 720P by default, so the switcher shows that value first; the item for
        // 720P is chosen and then the 1080P one.
        assertEquals("720P", shownValue());
        host.item("720P");
        host.item("1080P");
        // size()[0] is the width the robot's camera now streams; 1920 means the robot has accepted
        // the change.
        host.waitFor("the robot's new size", WAIT, () -> Camera.of(robot).size()[0] == 1920);
        // the app's decoder has taken the new size (a snapshot while it changes size reads the
        // planes under the old and the new size at once)
        host.waitFor("the app decoding 1920x1080", WAIT, () -> decodedSize().equals("1920x1080"));
        // the snapshot has the size of the picture the app decoded last
        host.waitFor("a snapshot of 1920x1080", WAIT, () -> decode(snapshot()).getHeight() == 1080);
        // The height has already been waited for, so the width is checked on a single further
        // snapshot.
        assertEquals(1920, decode(snapshot()).getWidth());
    }

    @Test
    public void theLiveScreenShowsTheResolutionTheRobotStreams() throws Exception {
        hub("live_res2", "LIVRES02", 30312);
        // The robot streams 1080P before the live screen opens, so the switcher must follow the
        // stream and not the app's own setting.
        Camera.of(robot).setSize(1920, 1080);
        live();
        host.waitFor("the switcher at 1080P", WAIT, () -> "1080P".equals(shownValue()));
        // Once the switcher shows 1080P, the stored default video resolution must read 1.
        assertEquals(1, DataUtils.getDefaultVideoResolution(host.top()));
        // Retried until a frame with sky in its upper band is drawn, because at the larger size
        // the first frames can take longer.
        host.waitFor("the picture", WAIT, () -> mostly(picture(), 0.03, 0.45, LiveVideoTest::sky));
    }

    /** The value the resolution switcher shows. */
    private String shownValue() {
        // The switcher shows its value in the one visible child; the first visible TextView's text
        // is returned, and null when no child is visible, so the caller's equals check simply
        // fails and the wait retries.
        ViewGroup s = (ViewGroup) host.view("video_format_switcher");
        for (int i = 0; i < s.getChildCount(); i++) {
            if (s.getChildAt(i).getVisibility() == View.VISIBLE) return ((TextView) s.getChildAt(i)).getText().toString();
        }
        return null;
    }

    /** Takes a snapshot; returns the new photo on the phone. */
    private File snapshot() {
        // Photos land in the phone's photo directory for this robot's cid; counting entries before
        // the click tells when a new one has been written.
        File dir = new File(FilePathManager.getCamPhotoPath(robot.cid()));
        int before = dir.list().length;
        host.click("imageButtonPhoto");
        host.waitFor("the photo", WAIT, () -> dir.list().length > before);
        File[] files = dir.listFiles();
        File newest = files[0];
        // The newest file is found by modification time; with >=, a tie goes to the later entry in
        // listing order.
        for (File f : files) if (f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    @Test
    public void aSnapshotSavesThePictureAsAJpegOnThePhone() throws Exception {
        hub("live_snap", "LIVSNP01", 30312);
        live();
        host.settle(500);
        File photo = snapshot();
        // The saved name must be 14 digits, a number in square brackets and .jpg.
        assertTrue(photo.getName(), photo.getName().matches("\\d{14}\\[\\d+\\]\\.jpg"));
        Bitmap jpeg = decode(photo);
        // At the default 720P stream the JPEG is the full 1280x720 frame; the sky and grass bands
        // are checked on the whole image, not on a screen crop.
        assertEquals(1280, jpeg.getWidth());
        assertEquals(720, jpeg.getHeight());
        assertTrue(mostly(jpeg, 0.02, 0.3, LiveVideoTest::sky));
        assertTrue(mostly(jpeg, 0.65, 1, LiveVideoTest::grass));
    }

    @Test
    public void recordingOnTheRobotRunsWithATimer() throws Exception {
        hub("live_rec", "LIVREC01", 30312);
        live();
        // the screen's question whether the robot records is answered before the user records
        host.waitFor("the recording status", WAIT, () -> robot.log().toString().contains("vdrd_get_status_response")).settle(300);
        host.click("imageButtonRecord");
        host.waitFor("the robot records", WAIT, () -> Camera.of(robot).recording());
        // The timer must count up to "00:02" while the robot records, and the record button stays
        // selected until it is clicked again.
        host.waitFor("the timer", WAIT, () -> host.text("mRecordingInfoTextView").equals("00:02"));
        assertTrue(host.view("imageButtonRecord").isSelected());
        host.click("imageButtonRecord");
        // After the second click the robot stops recording and the timer hides; the finished file
        // must be a non-empty .mp4 in the robot's recordings directory.
        host.waitFor("the recording", WAIT, () -> !Camera.of(robot).recording());
        assertEquals(View.GONE, host.view("mRecordingInfoTextView").getVisibility());
        File made = Camera.of(robot).lastRecording();
        assertEquals(robot.recordingsDir(), made.getParentFile());
        assertTrue(made.getName().endsWith(".mp4") && made.length() > 0);
    }

    @Test
    public void theRecordingLengthDialogReadsAndSetsTheRobotsValue() throws Exception {
        hub("live_len", "LIVLEN01", 30312);
        // The robot's recording length is set to 60 seconds before the screen opens, so the dialog
        // must preselect the 60-second radio button by reading it from the robot.
        robot.setRecordSeconds(60);
        live();
        host.click("img_right");
        host.waitFor("the robot's length", WAIT, () -> host.dialog() != null
                && ((RadioButton) host.view("fragment_record_dialog_rb_60")).isChecked());
        // Choosing the 300-second option must write the new length back to the robot.
        host.click("fragment_record_dialog_rb_300");
        host.waitFor("the new length", WAIT, () -> robot.recordSeconds() == 300);
    }

    @Test
    public void theFileChooserOpensPhotosAndRecordingsAndGoesBackToLiveVideo() throws Exception {
        hub("live_files", "LIVFIL01", 30312);
        live();
        // The file chooser offers photos and recordings; layout_left leads back to the chooser
        // from each, and from the chooser back to the live screen, where the picture must come
        // back.
        host.click("imageButtonFile");
        host.waitFor(FileChoiseActivity.class, WAIT);
        host.click("ly_look_photos");
        host.waitFor(PhotoWallActivity.class, WAIT);
        host.click("layout_left");
        host.waitFor(FileChoiseActivity.class, WAIT);
        host.click("ly_look_record");
        host.waitFor(RecordListActivity.class, WAIT);
        host.click("layout_left");
        host.waitFor(FileChoiseActivity.class, WAIT);
        host.click("layout_left");
        host.waitFor(MonitorActivity.class, WAIT);
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
    }

    @Test
    public void aBrokenFrameDoesNotStopTheLivePicture() throws Exception {
        hub("live_broken", "LIVBRK01", 30312);
        live();
        byte[] broken = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3};
        // A short fixed byte frame is pushed with type 0x0E in the middle of the stream.
        robot.pushFrame(0x0E, broken);
        host.settle(500);
        Bitmap before = picture();
        // Later frames must still change the picture.
        host.waitFor("the picture to move on", WAIT, () -> !before.sameAs(picture()));
        // Exactly one link to the robot afterwards shows the app did not drop and rebuild the
        // connection.
        assertEquals(1, robot.links().size());
    }

    @Test
    public void theOtherLiveViewsShowTheRobotAndLetItGoWhenTheirSurfaceGoes() throws Exception {
        hub("live_views", "LIVVWS01", 30312);
        MonitorActivity monitor = live();
        // The first client in the group is the one the live screen uses, so the extra views below
        // share its link.
        SSUDPClient client = SSUDPClientGroup.clientArrayList.get(0);

        // the GL view built with the portrait flag; its surface goes, and later a second one: one teardown
        SYWRealVideoViewGL portrait = new SYWRealVideoViewGL(monitor, new android.os.Handler(android.os.Looper.getMainLooper()), client, 640, 360, true);
        host.settle(500);
        // Counts the robot's "recv 0x17" log lines before the surface goes; two surfaceDestroyed
        // calls must add exactly one more.
        long stops = robot.log().stream().filter(l -> l.startsWith("recv 0x17")).count();
        portrait.surfaceDestroyed(portrait.getHolder());
        portrait.surfaceDestroyed(portrait.getHolder());
        host.settle(300);
        assertEquals(stops + 1, robot.log().stream().filter(l -> l.startsWith("recv 0x17")).count());

        // the plain view decodes no more while its surface is gone, and again once it is back
        SYWRealVideoView plain = new SYWRealVideoView(monitor, client, 640, 360);
        // The plain view's private decoder is read by reflection to watch its y_frame buffer
        // directly, since this view is not on screen.
        java.lang.reflect.Field f = SYWRealVideoView.class.getDeclaredField("mDecoder");
        f.setAccessible(true);
        FFmpeg decoder = (FFmpeg) f.get(plain);
        // A copy of the buffer before any frame; the wait ends once decoding has changed it.
        byte[] none = decoder.y_frame.clone();
        host.waitFor("its pictures", WAIT, () -> !java.util.Arrays.equals(none, decoder.y_frame));
        plain.surfaceDestroyed(plain.getHolder());
        // The 300 ms pause lets a frame already in progress finish before the copy, so the buffer
        // must then stay the same for a full second.
        host.settle(300);
        byte[] last = decoder.y_frame.clone();
        host.settle(1000);
        assertArrayEquals(last, decoder.y_frame);
        // Recreating the surface must restart decoding, so the buffer changes again.
        plain.surfaceCreated(plain.getHolder());
        host.waitFor("its pictures again", WAIT, () -> !java.util.Arrays.equals(last, decoder.y_frame));
    }
}
