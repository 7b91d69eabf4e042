/*
 * Drives the library's two players under Robolectric. The first test gives a bound robot two
 * recordings and stores an alarm 5 s into the first one. It then opens SYWMediaPlayer and checks
 * the time bar's red alarm mark and the playback of that recording to its last second. It also
 * checks a five-picture download into an AVI file and a streamed read of the same pictures. The
 * second test writes a 75-picture AVI with SYWMediaRecord, then plays, pauses, seeks and replays
 * it in AviFilePlayer. Pixels are checked on screenshots that part crops to a view's bounds.
 */
package www.glinkwin.com.glink;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.evrino.hugo.MainActivity;
import com.evrino.hugo.database.DatabaseHelper;
import com.evrino.hugo.database.DatabaseUtil;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import standin.robot.Media;
import standin.robot.Robot;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.SYWMedia.SYWNetMedia;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's players: the robot's recordings on a day and time line, and a recorded AVI file. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * The limit in ms for every waitFor in this file.
     */
    private static final long WAIT = 20000;
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void theRobotsRecordingsPlayOnTheTimeLineWithTheAlarmMarks() throws Exception {
        StandIns.cloud().addUser("play_net", "play_net@example.com", "Secret123");
        Robot robot = StandIns.robots().addRobot("PLYNET01", "pw1234", "SNPLYNET01");
        robot.setAlexaLoggedIn(true);
        robot.bindTo("play_net");
        // Media.seed gives the robot two recordings. Each name starts with a 14-character
        // yyyyMMddHHmmss time, which sorts as text in time order, so after sorting names[0] is the
        // earliest.
        Media.seed(robot, 0, 2);
        String[] names = robot.recordingsDir().list();
        java.util.Arrays.sort(names);
        String first = names[0];
        // The first recording's start in Unix seconds. It is parsed in the default time zone, the
        // same zone shown formats in, so the two agree.
        long start = new SimpleDateFormat("yyyyMMddHHmmss").parse(first.substring(0, 14)).getTime() / 1000;
        // The login is stored before Host.start, so it is already there when the app comes up.
        RobotHome.storeUser("play_net", "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, WAIT);
        // The home screen must show the robot online before the alarm is stored and the player is
        // opened.
        host.waitFor("the robot online", WAIT, () -> host.view("hugo_home_status_online").getVisibility() == View.VISIBLE);
        // an alarm the robot pushed 5 s into its first recording
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), DatabaseUtil.localDB, null,
                DatabaseUtil.localDBVersion).getWritableDatabase();
        // The alarm row holds only date, in Unix seconds (start + 5), and the robot's cid. The
        // time bar should draw it as a red mark.
        ContentValues alarm = new ContentValues();
        alarm.put("date", start + 5);
        alarm.put("cid", "PLYNET01");
        db.insert("pushmsg", null, alarm);
        db.close();

        Bundle extras = new Bundle();
        // Position 0 selects the only robot added in this test.
        extras.putInt("device_position", 0);
        host.open(SYWMediaPlayer.class.getName(), extras);
        // shown(start) is the date text for the first recording's first second. This waits until
        // the player has loaded the recordings and sits at their start.
        host.waitFor("the recordings on the time line", WAIT, () -> host.text("textViewDate").startsWith(shown(start)));
        assertTrue(robot.log().contains("playback list: 2 recordings"));
        Bitmap bar = part(host.view("timeBar"));
        int marks = 0;
        // Counts strongly red pixels, with red above 200 and green and blue below 60, anywhere on
        // the time bar. Any such pixel passes as the alarm's mark.
        for (int y = 0; y < bar.getHeight(); y++) {
            for (int x = 0; x < bar.getWidth(); x++) {
                int c = bar.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) marks++;
            }
        }
        assertTrue("the alarm's mark", marks > 0);

        // After the click, the test waits for the robot to reach the end of the first file and for
        // the date to show start + 9, that recording's last second.
        host.click("weekDayBar");
        host.waitFor("the recording's end", WAIT, () -> robot.log().contains("playback end of file " + first));
        host.waitFor("its last second", WAIT, () -> host.text("textViewDate").startsWith(shown(start + 9)));
        Bitmap picture = part(host.view("videoview"));
        // The centre pixel must be fully opaque and not black, meaning a decoded picture was
        // drawn.
        int x = picture.getWidth() / 2, y = picture.getHeight() / 2;
        assertTrue("a picture shows", picture.getPixel(x, y) != Color.BLACK && Color.alpha(picture.getPixel(x, y)) == 255);

        // five pictures from the first recording's start downloaded into a file of the robot's chunks
        host.back();
        host.waitFor(MainActivity.class, WAIT);
        java.util.List<Integer> said = new java.util.ArrayList<>();
        // A second SYWNetMedia on the first linked client, with its own handler that collects
        // message codes.
        SYWNetMedia net = new SYWNetMedia(SSUDPClientGroup.clientArrayList.get(0));
        net.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                said.add(m.what);
            }
        };
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download.avi");
        // Asks for five pictures starting at the first recording's start. Any return other than -1
        // passes.
        assertTrue(net.downloadVideoFrames((int) start, (int) start, 5, saved.getPath()) != -1);
        host.waitFor("the download", WAIT, () -> said.contains(SYWNetMedia.MSG_DOWNLOAD_FREAMS_OK));
        // the same pictures read for playing: each ends where the robot's JPEG ends
        java.util.List<String> ends = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // Records the last two bytes of each received frame as hex. A JPEG ends with FF D9, so
        // five such ends mean five whole pictures.
        net.setStreamFrameRecvedListener((frame, pos, len, time, type) ->
                ends.add(String.format("%02X%02X", frame[pos + len - 2], frame[pos + len - 1])));
        // ends is a synchronized list because the listener may add to it from a thread other than
        // the test's. A return of 0 is expected.
        assertEquals(0, net.readVideoFrames(1, (int) start, 5));
        host.waitFor("the pictures", WAIT, () -> ends.size() >= 5);
        // Only the first five ends are copied and compared, since more may arrive later.
        assertEquals(java.util.Collections.nCopies(5, "FFD9"), new java.util.ArrayList<>(ends.subList(0, 5)));
        net.destroy();
        byte[] avi = Files.readAllBytes(saved.toPath());
        // Walks the file's chunks from offset 512, just past the header. Each chunk is a 4-byte
        // id, then a 4-byte length read by JCType.byte2int at at + 4, then the data. The next
        // chunk therefore starts at at + 8 + length; for example, a 3000-byte JPEG at 512 puts the
        // next chunk at 3520. The condition at + 10 keeps the two JPEG start bytes inside the
        // file.
        int at = 512, chunks = 0;
        for (; at + 10 <= avi.length; at += 8 + JCType.byte2int(avi, at + 4), chunks++) {
            assertEquals("00db", new String(avi, at, 4, "US-ASCII"));
            assertEquals("a JPEG", 0xFFD8, (avi[at + 8] & 0xff) << 8 | avi[at + 9] & 0xff);
        }
        // The walk must land exactly on the file's end, so nothing trails the fifth chunk.
        assertEquals(avi.length, at);
        assertEquals(5, chunks);
    }

    /**
     * Formats Unix seconds the way the player's date text appears, in the default time zone.
     * Callers compare only by prefix.
     */
    private static String shown(long seconds) {
        return new SimpleDateFormat("yyyy MMMdd  HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** What the screen shows where the view is. */
    private Bitmap part(View v) throws Exception {
        // Saves a full screenshot to a uniquely named PNG under target, reads it back and deletes
        // the file. It then crops to the view's position in the window and the view's size.
        File png = host.screenshot(new File("target/players-" + System.nanoTime() + ".png"));
        byte[] b = Files.readAllBytes(png.toPath());
        png.delete();
        Bitmap screen = BitmapFactory.decodeByteArray(b, 0, b.length);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return Bitmap.createBitmap(screen, at[0], at[1], v.getWidth(), v.getHeight());
    }

    @Test
    public void aRecordedFilePlaysPausesSeeksAndReplays() throws Exception {
        host = Host.start(System.out, 0);
        host.waitFor(com.evrino.hugo.server.LauncherActivity.class, WAIT);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "20240101120000_720P.avi");
        SYWMediaRecord record = new SYWMediaRecord(file.getPath());
        // A zeroed 512-byte header; a return of 0 is expected.
        assertEquals(0, record.writeHeader(new byte[512], 0, 512));
        for (int i = 0; i < 75; i++) {
            byte[] jpeg = picture(i);
            // Every 25th picture (0, 25 and 50) is a key frame. At 25 pictures a second, 75
            // pictures make 3 s, which the player shows as 00:03.
            record.writeFrame(jpeg, 0, jpeg.length, i % 25 == 0 ? SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME
                    : SYWMediaRecord.AVI_FRAME_TYPE_VFRAME);
            // the sound between the pictures
            for (int k = 0; k < 10; k++) record.writeFrame(new byte[320], 0, 320, SYWMediaRecord.AVI_FRAME_TYPE_AUDIO);
        }
        record.Close();

        Bundle extras = new Bundle();
        extras.putString("fileName", file.getPath());
        host.open(AviFilePlayer.class.getName(), extras);
        host.waitFor(AviFilePlayer.class, WAIT);
        SeekBar bar = (SeekBar) host.view("playerSeekBar");
        // The seek bar counts pictures, one step per picture. The 750 audio chunks add nothing to
        // it.
        assertEquals(75, bar.getMax());
        assertEquals("00:03", host.text("totalPlayerSeconds").trim());
        // Playback starts on its own, and the replay button appears once it ends at 00:03.
        host.waitFor("the end", WAIT, () -> host.view("imageButtonRePlay").getVisibility() == View.VISIBLE);
        assertEquals("00:03", host.text("currentPlayerSeconds").trim());

        long replayed = System.currentTimeMillis();
        host.click("imageButtonRePlay");
        // After the click, the position must first fall below 40 and then reach 40 again. took is
        // timed from the click.
        host.waitFor("the start", WAIT, () -> bar.getProgress() < 40);
        host.waitFor("the middle", WAIT, () -> bar.getProgress() >= 40);
        // 40 pictures at 25 a second: 1.6 s (the sound between them takes no time of its own)
        long took = System.currentTimeMillis() - replayed;
        // The 6000 ms bound leaves slack over the time 40 pictures need.
        assertTrue(took + " ms", took < 6000);
        host.click("imageButtonPlayPause");
        // The test settles 200 ms so the pause has taken hold, then progress must not move during
        // a further 400 ms.
        host.settle(200);
        int paused = bar.getProgress();
        host.settle(400);
        assertEquals("paused", paused, bar.getProgress());
        // Dragging left must move the position back below where it paused. Playback is then
        // expected to run on to 75.
        host.drag("playerSeekBar", "left");
        assertTrue(bar.getProgress() + " < " + paused, bar.getProgress() < paused);
        host.waitFor("the end again", WAIT, () -> host.view("imageButtonRePlay").getVisibility() == View.VISIBLE);
        assertEquals(75, bar.getProgress());
    }

    /** Picture i of a clip: a colour that changes from picture to picture. */
    private static byte[] picture(int i) throws Exception {
        // A 320x180 picture filled with one colour. Red falls by 3 per picture and blue rises by
        // 3, so picture 74 is (33, 80, 222), and all 75 pictures stay within 0 to 255.
        BufferedImage im = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.setColor(new java.awt.Color(255 - i * 3, 80, i * 3));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        return out.toByteArray();
    }
}
