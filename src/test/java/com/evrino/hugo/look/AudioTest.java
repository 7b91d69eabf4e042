/*
 * Tests sound in both directions between the phone and the robot on the live and voice screens.
 * hub() sets up the robot, starts the app and registers Played on every AudioTrack write, so the
 * test holds all PCM the app played. live() and voice() then reach the screens. Played sound is
 * judged by pitch: pitches() estimates each loud 20 ms window's frequency from zero crossings,
 * tones() requires most windows in a band, and chimePlayed() applies this to the robot's chime.
 * Sound sent to the robot is read through Voice and the robot's log.
 */
package com.evrino.hugo.look;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrino.hugo.R;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.PhoneMicrophone;
import com.evrino.hugo.view.HubbleAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.robot.Camera;
import standin.robot.Robot;
import standin.robot.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sound: listening to the robot and talking to it in live video, VOX listening on the voice screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Time limit in milliseconds for every wait in this class.
     */
    private static final long WAIT = 20000;
    private Host host;
    private Robot robot;
    /**
     * One collector per test instance, registered in hub() and removed in end().
     */
    private final Played played = new Played();

    /** What the app wrote to its AudioTracks, as 16-bit samples. */
    private static final class Played implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Replaced by a longer copy on every write; the methods are synchronized because writes
         * may come from another thread than the test's reads.
         */
        private short[] pcm = new short[0];
        private int rate;

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            short[] more = java.util.Arrays.copyOf(pcm, pcm.length + data.length / 2);
            // Little-endian decoding: the low byte is masked and the high byte keeps its sign, so
            // bytes 0x10, 0xFF give -240; an odd trailing byte is dropped.
            for (int i = 0; i < data.length / 2; i++) more[pcm.length + i] = (short) (data[2 * i] & 0xff | data[2 * i + 1] << 8);
            pcm = more;
            // Only the latest write's rate is kept.
            rate = format.getSampleRate();
        }

        synchronized short[] samples() {
            // Returns a copy so callers see a fixed snapshot.
            return pcm.clone();
        }

        synchronized int rate() {
            return rate;
        }
    }

    @After
    public void end() {
        // Detaches the collector registered in hub() before the app closes.
        ShadowAudioTrack.removeAudioDataListener(played);
        if (host != null) host.close();
    }

    /** A stored user whose robot (version soft) comes online on the home screen; the app runs to the media hub. */
    private void hub(String name, String cid, int soft) throws Exception {
        robot = RobotHome.mediaRobot(name, cid, soft);
        host = Host.start(System.out, 0);
        // Registered before reaching the hub, so the robot's sound is captured from its first
        // write.
        ShadowAudioTrack.addAudioDataListener(played);
        RobotHome.toMediaHub(host, robot);
    }

    private void live() {
        host.click("ly_look_moniter");
        host.waitFor(MonitorActivity.class, WAIT);
        // The video progress bar going away marks the picture as arrived.
        host.waitFor("the live picture", WAIT, () -> host.view("pb_video").getVisibility() == View.GONE);
    }

    /** From the hub to the voice screen; the first-use notice, if it shows, is answered OK. */
    private boolean voice() {
        host.click("ly_look_voice");
        host.waitFor(VoiceActivity.class, WAIT);
        // Polls until no HubbleAlertDialog is open, which marks the level fetch as done; only then
        // is the notice check meaningful.
        host.waitFor("the robot's VOX level", WAIT, () -> host.dialogs().stream().noneMatch(d -> d instanceof HubbleAlertDialog));
        boolean notice = showing(R.string.look_vox_tips);
        if (notice) host.dialogButton("OK");
        return notice;
    }

    private boolean showing(int message) {
        // With no dialog open there is nothing to match.
        if (host.dialog() == null) return false;
        TextView m = host.dialog().findViewById(android.R.id.message);
        return m != null && text(message).equals(m.getText().toString());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private int count(String part) {
        return (int) robot.log().stream().filter(l -> l.contains(part)).count();
    }

    /**
     * The pitches of the loud 20 ms stretches of the samples (Hz, from the zero crossings); a
     * decoding fault gives noise, whose crossings are far more frequent.
     */
    private static double[] pitches(short[] pcm, int rate) {
        // Twenty milliseconds of samples: at 16000 Hz that is 320 samples a window.
        int window = rate / 50;
        // Sized for every full window and trimmed to the loud ones at the end; a trailing partial
        // window is ignored.
        double[] found = new double[pcm.length / window];
        int n = 0;
        for (int w = 0; w + window <= pcm.length; w += window) {
            int peak = 0, crossings = 0;
            for (int i = w; i < w + window; i++) {
                peak = Math.max(peak, Math.abs(pcm[i]));
                // Crossings are counted only between neighbours inside the window.
                if (i > w && (pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
            }
            // Quiet windows (peak 2000 or below) are skipped; a wave crosses twice per cycle, so
            // 26 crossings in 320 samples at 16000 Hz give 26*16000/640 = 650 Hz.
            if (peak > 2000) found[n++] = crossings * rate / (2.0 * window);
        }
        return java.util.Arrays.copyOf(found, n);
    }

    /** Whether at least n loud stretches were found and nine in ten lie between lo and hi Hz. */
    private static boolean tones(double[] pitches, int n, double lo, double hi) {
        int in = 0;
        for (double p : pitches) if (p >= lo && p <= hi) in++;
        // Needs at least n loud windows, with 90% of them in range: 10 windows need 9 inside.
        return pitches.length >= n && in >= pitches.length * 0.9;
    }

    /** The robot's chime (C5 and E5) as the app played it. */
    private boolean chimePlayed(int n) {
        // A rate of 0 means nothing was played yet; the band 480–720 Hz covers both notes (about
        // 523 and 659 Hz).
        return played.rate() > 0 && tones(pitches(played.samples(), played.rate()), n, 480, 720);
    }

    /**
     * Screenshots the whole window and crops it to the view's position; the file is deleted once
     * read, and two calls compared tell whether the view changes.
     */
    private Bitmap shown(String id) throws IOException {
        View v = host.view(id);
        File png = host.screenshot(new File("target/audio-" + System.nanoTime() + ".png"));
        byte[] b = Files.readAllBytes(png.toPath());
        png.delete();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return Bitmap.createBitmap(BitmapFactory.decodeByteArray(b, 0, b.length), at[0], at[1], v.getWidth(), v.getHeight());
    }

    @Test
    public void theSpeakerButtonPlaysTheRobotsSoundAndTurnsItOff() throws Exception {
        hub("aud_listen", "AUDLIS01", 30312);
        live();
        host.click("imageButtonPlayback");
        host.waitFor("the robot's chime", WAIT, () -> chimePlayed(10));
        // The robot's sound must be played at 16000 Hz.
        assertEquals(16000, played.rate());
        assertEquals(1, count("listen on"));

        host.click("imageButtonPlayback");
        host.waitFor("the robot to stop", WAIT, () -> count("listen off") == 1);
        host.settle(300);
        // After the 300 ms settle, a further second must add no samples.
        int heard = played.samples().length;
        host.settle(1000);
        assertEquals(heard, played.samples().length);
    }

    @Test
    public void theMicrophoneButtonSendsThePhonesVoiceToTheRobot() throws Exception {
        hub("aud_talk", "AUDTLK01", 30312);
        live();
        Voice voice = Voice.of(robot);
        host.click("imageButtonMic");
        host.waitFor("the phone's voice at the robot", WAIT, () -> voice.framesHeard() >= 30);
        assertEquals(1, count("talk token"));
        // the microphone's 700 Hz tone, 240 samples (30 ms at 8000 Hz) a frame
        assertTrue(tones(pitches(voice.heard(), 8000), 30, 650, 750));
        // The robot receives only whole 240-sample frames.
        assertEquals(0, voice.heard().length % 240);

        host.click("imageButtonMic");
        host.settle(300);
        int frames = voice.framesHeard();
        host.settle(1000);
        assertEquals(frames, voice.framesHeard());
    }

    @Test
    public void talkingGoesOnAfterAShortRead() throws Exception {
        hub("aud_short", "AUDSHR01", 30312);
        live();
        Voice voice = Voice.of(robot);
        host.click("imageButtonMic");
        host.waitFor("the phone's voice at the robot", WAIT, () -> voice.framesHeard() >= 5);
        // The next microphone read comes back short; talking must go on regardless.
        PhoneMicrophone.cutNextRead();
        host.waitFor("a short read", WAIT, PhoneMicrophone::cutGiven);
        int frames = voice.framesHeard();
        // a frame every 30 ms goes on (a recorder that lost count spins for seconds instead)
        host.settle(1000);
        // At one frame per 30 ms, a second gives about 33 frames; 15 is the least accepted.
        assertTrue(voice.framesHeard() + " frames after " + frames, voice.framesHeard() >= frames + 15);
        assertEquals(0, voice.heard().length % 240);
    }

    @Test
    public void voxListeningPlaysTheRobotsSoundAndShowsTheWave() throws Exception {
        hub("aud_vox", "AUDVOX01", 30313);
        voice();
        host.waitFor("the robot's chime", WAIT, () -> chimePlayed(10));
        // Without a preset level, the robot is armed at level 2.
        assertEquals(1, count("vox on (level 2)"));
        host.click("img_right");   // the sensitivity panel goes (the wave keeps its place)
        assertEquals(View.GONE, host.view("ly_vad").getVisibility());
        // Two screenshots in a row differ while sound is playing.
        assertFalse("the wave moves", shown("waveView").sameAs(shown("waveView")));

        host.click("imageButtonPlayback");
        host.waitFor("the robot to stop", WAIT, () -> count("vox off") == 1);
        assertTrue("the wave stands still", shown("waveView").sameAs(shown("waveView")));
    }

    @Test
    public void theVoiceScreenReadsAndSetsTheVoxSensitivity() throws Exception {
        hub("aud_level", "AUDLVL01", 30313);
        // The bar runs opposite to the robot's level: level 4 shows as progress 0 and level 0 as
        // progress 2.
        robot.setVox(4);
        voice();
        SeekBar level = (SeekBar) host.view("vad_seekbar");
        assertEquals(0, level.getProgress());
        host.drag("vad_seekbar", "right");
        host.waitFor("the robot's lowest level", WAIT, () -> robot.vox() == 0);
        assertEquals(2, level.getProgress());
        host.drag("vad_seekbar", "left");
        host.waitFor("the robot's highest level", WAIT, () -> robot.vox() == 4);
        assertEquals(0, level.getProgress());
    }

    @Test
    public void voxListeningIsArmedAgainWhenNoSoundComes() throws Exception {
        hub("aud_rearm", "AUDARM01", 30313);
        robot.setVox(0);   // the robot's chime is too soft for level 0
        voice();
        assertEquals(1, count("vox on"));
        // With no sound arriving, the app arms VOX a second time and plays nothing.
        host.waitFor("VOX armed again", WAIT, () -> count("vox on") == 2);
        assertEquals(0, played.samples().length);
    }

    @Test
    public void theFirstUseNoticeShowsOnce() throws Exception {
        hub("aud_notice", "AUDNOT01", 30313);
        // The notice shows on the first visit only, so the second visit returns false.
        assertTrue(voice());
        host.click("layout_left");
        host.waitFor(LookMainActivity.class, WAIT);
        assertFalse(voice());
    }

    @Test
    public void aMuteNoticeClosesTheVoiceScreen() throws Exception {
        hub("aud_mute", "AUDMUT01", 30313);
        voice();
        // The robot's camera pushes a mute notice while VOX is on.
        Camera.of(robot).sendMuteNotice(true);
        host.waitFor("the mute notice", WAIT, () -> showing(R.string.mute_tips));
        host.dialogButton("OK");
        host.waitFor(LookMainActivity.class, WAIT);
        host.waitFor("the robot to stop", WAIT, () -> count("vox off") == 1);
    }
}
