/*
 * Robolectric tests for the robot's photos and recordings as seen from the phone: the photo wall,
 * deleting, the full-screen preview, the recordings list with its download, and the MP4 player.
 * Each test first creates a robot bound to a stored user through robot, puts files on it with
 * Media, then calls openLook to start the host and reach the media hub. Results are checked on
 * three sides: the adapters' items, the files in the robot's and the phone's directories, and the
 * lines the robot logs. phonePhotos and cid read the app's linked client, so they are only called
 * after openLook.
 */
package com.evrino.hugo.look;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evrino.hugo.Global;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.look.modul.PhotoMD;
import com.evrino.hugo.look.modul.RecordMD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.robot.Media;
import standin.robot.Robot;
import www.glinkwin.com.glink.common.FilePathManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Photos and recordings on the robot: photo wall, delete, preview, recordings list and player. */
@RunWith(RobolectricTestRunner.class)
public class RobotFilesTest {
    /**
     * Created in openLook and closed after each test by end; null if a test fails before openLook
     * runs.
     */
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void photoWallListsRobotAndPhonePhotosNewestFirstAndDownloadsThumbnailsOneAtATime() throws Exception {
        Robot robot = robot("LOOKP001");
        // Two robot photos with different times in their names; a third exists only on the phone,
        // copied from the older one under a name whose time lies between them.
        File older = Media.takePhoto(robot, at("20240105103000"));
        File newer = Media.takePhoto(robot, at("20240107090000"));
        openLook();
        // phonePhotos reads the cid from the app's client, so the copy can only be made after
        // openLook has linked.
        Files.copy(older.toPath(), new File(phonePhotos(), "20240106120000[7].jpg").toPath());
        GridView grid = openPhotoWall(3);
        // The wall merges robot and phone photos into one list sorted by the time in each name,
        // newest first.
        assertEquals(Arrays.asList(newer.getName(), "20240106120000[7].jpg", older.getName()), names(grid));
        waitForThumbnails(grid);
        // The newer photo's phone copy must match the robot file byte for byte, proving the
        // thumbnail came from a full download.
        assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(new File(phonePhotos(), newer.getName()).toPath()));
        List<String> transfers = new ArrayList<>();
        // Keeps only the robot's download lines and strips the parenthesised detail, so the order
        // check compares bare events.
        for (String line : robot.log()) if (line.startsWith("download ")) transfers.add(line.replaceAll(" \\(.*", ""));
        // Each download must finish before the next starts, newer before older; the photo already
        // on the phone is never downloaded.
        assertEquals(Arrays.asList("download " + robotPath(newer), "download done " + robotPath(newer),
                "download " + robotPath(older), "download done " + robotPath(older)), transfers);
    }

    @Test
    public void aPhotoWithNoTimeInItsNameGoesLastAndTheOthersStayNewestFirst() throws Exception {
        Robot robot = robot("LOOKN001");
        File older = Media.takePhoto(robot, at("20240105103000"));
        File snow = new File(robot.camPhotoDir(), "snow.jpg");
        // The photo is taken with an earlier time and renamed within the robot's photo directory
        // to a name with no time in it.
        assertTrue(Media.takePhoto(robot, at("20240104080000")).renameTo(snow));
        openLook();
        Files.copy(older.toPath(), new File(phonePhotos(), "20240106120000[7].jpg").toPath());
        GridView grid = openPhotoWall(3);
        // The photo without a time goes after every timed one, whatever its file date, while the
        // rest stay newest first.
        assertEquals(Arrays.asList("20240106120000[7].jpg", older.getName(), snow.getName()), names(grid));
    }

    @Test
    public void photosScrolledAwayAndBackWhileQueuedStillGetTheirThumbnails() throws Exception {
        Robot robot = robot("LOOKS001");
        // Twenty-four photos one minute apart, more than the grid shows at once.
        for (int i = 0; i < 24; i++) Media.takePhoto(robot, new java.util.Date(at("20240105103000").getTime() + i * 60_000L));
        openLook();
        GridView grid = openPhotoWall(24);
        // Swiping to the last cell and back while thumbnails are still queued; every cell visible
        // at the start must then get its image, within up to 40 seconds.
        host.swipe("gridView_photo", "up");
        host.waitFor("the grid's end", 5000, () -> grid.getLastVisiblePosition() == 23);
        host.swipe("gridView_photo", "down");
        host.waitFor("the grid's start", 5000, () -> grid.getFirstVisiblePosition() == 0);
        host.waitFor("the shown thumbnails", 40000, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(com.evrino.hugo.R.id.img_photo)).getDrawable() == null) return false;
            }
            return true;
        });
    }

    @Test
    public void aListingThatTimesOutShowsTheRetryTextAndATapRetries() throws Exception {
        Robot robot = robot("LOOKT001");
        File photo = Media.takePhoto(robot, at("20240105103000"));
        openLook();
        // The robot goes offline before the wall opens, so its listing times out and the retry
        // text appears.
        robot.setOnline(false);
        host.click("ly_look_photos");
        host.waitFor(PhotoWallActivity.class, 5000);
        host.waitFor("retry text", 8000, () -> host.view("tv_initFail").getVisibility() == View.VISIBLE);
        assertEquals("Loading failed. Tap to retry.", host.text("tv_initFail"));
        robot.setOnline(true);
        // Retrying only helps once the app's link is back, so the test waits for isConnected
        // before tapping the text.
        host.waitFor("link again", 20000, () -> Global.getInstance().getSsudpClient().isConnected);
        host.click("tv_initFail");
        GridView grid = (GridView) host.view("gridView_photo");
        host.waitFor("the photo", 8000, () -> grid.getCount() == 1);
        assertEquals(photo.getName(), names(grid).get(0));
        // After a successful retry the single photo is listed and the retry text hides.
        assertEquals(View.GONE, host.view("tv_initFail").getVisibility());
    }

    @Test
    public void selectedPhotosAreDeletedOnTheRobotAndThePhone() throws Exception {
        Robot robot = robot("LOOKD001");
        File gone = Media.takePhoto(robot, at("20240105103000"));
        File kept = Media.takePhoto(robot, at("20240107090000"));
        openLook();
        File phoneOnly = new File(phonePhotos(), "20240106120000[7].jpg");
        Files.copy(gone.toPath(), phoneOnly.toPath());
        GridView grid = openPhotoWall(3);
        waitForThumbnails(grid);
        // img_right switches the wall into selection mode; two taps select one robot photo and the
        // phone-only photo, and the counter reads "2".
        host.click("img_right");
        tap(grid, gone.getName());
        tap(grid, phoneOnly.getName());
        assertEquals("2", host.text("tv_select_count"));
        host.click("tv_select_delete");
        host.waitFor("one photo left", 8000, () -> grid.getCount() == 1);
        assertEquals(Arrays.asList(kept.getName()), names(grid));
        // The robot must log the removal of the selected photo's path, and that file must be gone
        // on the robot.
        assertTrue(robot.awaitLog("removed " + robotPath(gone), 1000));
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        // Phone copies of the selected photos are deleted as well, including the photo that was
        // only on the phone; the unselected photo stays on both sides.
        assertFalse(new File(phonePhotos(), gone.getName()).exists());
        assertFalse(phoneOnly.exists());
        assertTrue(new File(phonePhotos(), kept.getName()).exists());
    }

    @Test
    public void aPhotoTheRobotNoLongerHasKeepsItsPhoneCopyWhenDeleted() throws Exception {
        Robot robot = robot("LOOKE001");
        File removed = Media.takePhoto(robot, at("20240105103000"));
        File missing = Media.takePhoto(robot, at("20240107090000"));
        openLook();
        GridView grid = openPhotoWall(2);
        waitForThumbnails(grid);
        // The thumbnail download already left a phone copy, so only the robot's file is gone.
        assertTrue(missing.delete());   // gone from the robot meanwhile (e.g. from another phone)
        host.click("img_right");
        tap(grid, removed.getName());
        tap(grid, missing.getName());
        host.click("tv_select_delete");
        // The robot's delete of the missing file fails with a "No such file or directory" log
        // line.
        assertTrue(robot.awaitLog("No such file or directory", 5000));
        host.waitFor("one photo left", 8000, () -> grid.getCount() == 1);
        // The photo that failed on the robot stays in the list with type 3, while the other is
        // deleted on both sides.
        PhotoMD left = (PhotoMD) grid.getAdapter().getItem(0);
        assertEquals(missing.getName(), left.getFilename());
        assertEquals(3, left.getType());   // now only on the phone
        assertFalse(removed.exists());
        assertFalse(new File(phonePhotos(), removed.getName()).exists());
    }

    @Test
    public void aTappedPhotoShowsFullScreenWithItsDateAndSwipesToTheNext() throws Exception {
        Robot robot = robot("LOOKV001");
        File older = Media.takePhoto(robot, at("20240105103000"));
        File newer = Media.takePhoto(robot, at("20240107090000"));
        openLook();
        GridView grid = openPhotoWall(2);
        waitForThumbnails(grid);
        tap(grid, newer.getName());
        PhotoPreviewActivity preview = host.waitFor(PhotoPreviewActivity.class, 5000);
        // The centre title is the time from the file name formatted with dashes and colons, and
        // the right title is the file name.
        assertEquals("2024-01-07 09:00:00", host.text("center_title"));
        assertEquals(newer.getName(), host.text("right_title"));
        // The page counts as shown once the image view reports the full source width of the
        // robot's photos.
        host.waitFor("the photo shows", 8000, () -> ((SubsamplingScaleImageView) page(preview)).getSWidth() == Media.WIDTH);
        // Swiping left moves to the next item in the list, which is the older photo, and its title
        // and image must follow.
        host.swipe("look_preview_viewpager", "left");
        host.waitFor("the next photo", 5000, () -> host.text("center_title").equals("2024-01-05 10:30:00"));
        assertEquals(older.getName(), host.text("right_title"));
        host.waitFor("the next photo shows", 8000, () -> ((SubsamplingScaleImageView) page(preview)).getSWidth() == Media.WIDTH);
    }

    @Test
    public void aRecordingIsDownloadedWithProgressAndPlayedPausedSoughtAndReplayed() throws Exception {
        Robot robot = robot("LOOKR001");
        File older = Media.record(robot, at("20240105103000"), 10);
        File newer = Media.record(robot, at("20240107090000"), 10);
        openLook();
        host.click("ly_look_record");
        host.waitFor(RecordListActivity.class, 5000);
        ListView list = (ListView) host.view("lv_record");
        // Recordings are listed newest first, like the photos.
        host.waitFor("two recordings", 8000, () -> list.getCount() == 2);
        assertEquals(newer.getName(), ((RecordMD) list.getAdapter().getItem(0)).getFilename());
        assertEquals(older.getName(), ((RecordMD) list.getAdapter().getItem(1)).getFilename());
        // The first tap on a recording not yet on the phone starts a download: a progress bar with
        // one- or two-digit percent text, then the item's type becomes 2.
        tapRow(list, newer.getName());
        host.waitFor("progress", 5000, () -> host.view("lv_progress").getVisibility() == View.VISIBLE
                && host.text("tv_progress").matches("[1-9][0-9]?%"));
        host.waitFor("downloaded", 10000, () -> ((RecordMD) list.getAdapter().getItem(0)).getType() == 2);
        File copy = new File(FilePathManager.getCamVideoPath(cid()), newer.getName());
        // The downloaded copy in the phone's video directory must match the robot's file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(copy.toPath()));

        // A second tap on a downloaded recording opens the player; times are padded with two
        // spaces on each side, as in "  00:10  " for a 10-second file.
        tapRow(list, newer.getName());
        host.waitFor(Mp4FilePlayer.class, 5000);
        assertEquals("  00:10  ", host.text("totalPlayerSeconds"));
        host.click("imageButtonPlay");
        host.waitFor("playing", 5000, () -> host.text("currentPlayerSeconds").equals("  00:01  "));
        host.click("imageButtonPause");
        // After pause the position must not change for 1.5 seconds; dragging the seek bar left
        // then goes back to 00:00.
        String paused = host.text("currentPlayerSeconds");
        host.settle(1500);
        assertEquals(paused, host.text("currentPlayerSeconds"));
        host.drag("playerSeekBar", "left");
        host.waitFor("sought back to the start", 5000, () -> host.text("currentPlayerSeconds").equals("  00:00  "));
        // Playing to the end shows the replay button, and replay starts again from the beginning.
        host.waitFor("the end", 12000, () -> host.view("imageButtonRePlay").getVisibility() == View.VISIBLE);
        host.click("imageButtonRePlay");
        host.waitFor("playing again", 5000, () -> host.view("imageButtonPause").getVisibility() == View.VISIBLE
                && host.text("currentPlayerSeconds").equals("  00:01  "));

        host.back();
        host.waitFor(RecordListActivity.class, 5000);
        tapRow((ListView) host.view("lv_record"), newer.getName());
        host.waitFor(Mp4FilePlayer.class, 5000);
        // Reopening the player and dragging the seek bar before pressing Play must start playback
        // and hide the preview image.
        host.drag("playerSeekBar", "left");   // before Play: the drag starts the playing
        host.waitFor("playing from the drag", 5000, () -> host.text("currentPlayerSeconds").equals("  00:01  "));
        assertEquals(View.GONE, host.view("previewImage").getVisibility());

        host.back();
        host.waitFor(RecordListActivity.class, 5000);   // a recording no longer on the phone: the player closes
        File missing = new File(FilePathManager.getCamVideoPath(cid()), "20240101000000.mp4");
        // The media player is made to throw FileNotFoundException for this path, so opening the
        // player with a recording that is not on the phone must close it and return to the list.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new FileNotFoundException(missing.getPath()));
        Bundle extras = new Bundle();
        extras.putString("fileName", missing.getPath());
        FloatingWindowTest.openStrict(host, ".look.Mp4FilePlayer", extras);
        host.waitFor(RecordListActivity.class, 5000);
    }

    @Test
    public void aRecordingTheRobotCannotSendFailsAndStaysOnTheRobot() throws Exception {
        Robot robot = robot("LOOKF001");
        File recording = Media.record(robot, at("20240105103000"), 2);
        openLook();
        host.click("ly_look_record");
        host.waitFor(RecordListActivity.class, 5000);
        ListView list = (ListView) host.view("lv_record");
        host.waitFor("the recording", 8000, () -> list.getCount() == 1);
        // The file is deleted on the robot after the listing, so the robot cannot send it when the
        // row is tapped.
        assertTrue(recording.delete());
        tapRow(list, recording.getName());
        host.waitFor("failure", 5000, () -> "Fail".equals(ShadowToast.getTextOfLatestToast()));
        RecordMD item = (RecordMD) list.getAdapter().getItem(0);
        // After the failed download the item stays at type 1, is no longer downloading, and leaves
        // no partial copy on the phone.
        assertEquals(1, item.getType());
        assertFalse(item.isDownloading());
        assertFalse(new File(FilePathManager.getCamVideoPath(cid()), recording.getName()).exists());
        assertTrue(robot.awaitLog("download " + robotPath(recording) + ": no such file", 1000));
        assertFalse(robot.awaitLog("recv 0x33", 1000));   // the ended download is not cancelled again
    }

    // ------------------------------------------------------------------------------------------

    /** A robot bound to its own user, who is the phone's stored user. */
    private static Robot robot(String cid) throws Exception {
        // The lowercased cid is the user name; robot password and serial are built from the cid,
        // so every test gets its own robot and user.
        String name = cid.toLowerCase();
        Robot robot = StandIns.robots().addRobot(cid, "pw" + cid, "SN" + cid);
        StandIns.cloud().addUser(name, name + "@example.com", "Secret123");
        robot.bindTo(name);
        // The stored user lets the app log in by itself when the host starts, which is why robot
        // must run before openLook.
        RobotHome.storeUser(name, "Secret123");
        return robot;
    }

    /** Start, home screen with the robot online, then the media hub. */
    private void openLook() {
        // Up to 20 seconds for the main screen and 15 more for the robot to show online before the
        // camera tile is clicked.
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, 20000);
        host.waitFor("online", 15000, () -> host.view("hugo_home_status_online").getVisibility() == View.VISIBLE);
        host.click("hugo_home_cam_parent");
        host.waitFor(LookMainActivity.class, 5000);
    }

    private GridView openPhotoWall(int count) {
        host.click("ly_look_photos");
        host.waitFor(PhotoWallActivity.class, 5000);
        GridView grid = (GridView) host.view("gridView_photo");
        // Waits for the exact count, so both the robot listing and the phone files have been
        // merged before tests check order.
        host.waitFor(count + " photos", 8000, () -> grid.getCount() == count);
        return grid;
    }

    private void waitForThumbnails(GridView grid) {
        host.waitFor("thumbnails", 20000, () -> {
            // Requires a cell for every item, so this wait only succeeds when the whole list fits
            // on screen.
            if (grid.getChildCount() < grid.getCount()) return false;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                // A cell is done when its progress bar is not visible and its image view holds a
                // drawable.
                if (cell.findViewById(com.evrino.hugo.R.id.pb_photo).getVisibility() == View.VISIBLE
                        || ((ImageView) cell.findViewById(com.evrino.hugo.R.id.img_photo)).getDrawable() == null) return false;
            }
            return true;
        });
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the cells, so it lists every item, including those scrolled out
        // of view.
        for (int i = 0; i < grid.getCount(); i++) names.add(((PhotoMD) grid.getAdapter().getItem(i)).getFilename());
        return names;
    }

    private void tap(GridView grid, String name) {
        // Turns an adapter index into a child index: item 5 with item 3 as the first visible gives
        // child 2; the item must be on screen. The short settle lets the click update the view.
        grid.getChildAt(names(grid).indexOf(name) - grid.getFirstVisiblePosition()).performClick();
        host.settle(100);
    }

    private void tapRow(ListView list, String name) {
        // Only the rows laid out on screen are searched; a name not among them fails the test with
        // an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(com.evrino.hugo.R.id.tv_record_name)).getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static View page(PhotoPreviewActivity preview) {
        android.support.v4.view.ViewPager pager = preview.findViewById(com.evrino.hugo.R.id.look_preview_viewpager);
        // The preview keeps its pages in mViews and picks one by the current item modulo 4, so
        // item 5 uses view 1.
        return preview.mViews.get(pager.getCurrentItem() % 4);
    }

    private static String cid() {
        // The cid of the client the app linked with, which names the phone's photo and video
        // directories.
        return Global.getInstance().getSsudpClient().clientCfg.strcid;
    }

    private static File phonePhotos() {
        File dir = new File(FilePathManager.getCamPhotoPath(cid()));
        // mkdirs ensures the directory exists before a test copies a file into it.
        dir.mkdirs();
        return dir;
    }

    private static String robotPath(File onRobot) {
        // Builds the path the robot logs for a file: a fixed root, then the name of the file's
        // parent directory, then the file name.
        return "/mnt/UDISK/sdmmc/usr/" + onRobot.getParentFile().getName() + "/" + onRobot.getName();
    }

    private static java.util.Date at(String stamp) throws Exception {
        // Parses a 14-digit stamp as year, month, day, hour, minute and second in the default time
        // zone; a malformed stamp throws ParseException.
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp);
    }
}
