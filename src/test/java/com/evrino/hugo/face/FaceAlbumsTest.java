/*
 * Exercises the face manager against a robot bound to the phone's stored user. Each test builds
 * its robot with robot() first, then calls openFaces(), which assigns host and so must run before
 * any other helper. openAlbum() opens a person's album, and takePhonePhotos() walks the three-pose
 * phone camera to the upload screen. Checks look at the screen through names(), loaded() and
 * message(). They also look at the robot's side: its people, album files, preview directory and
 * log.
 */
package com.evrino.hugo.face;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.face.camera.FaceMobileCameraActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.robot.Faces;
import standin.robot.Robot;
import www.glinkwin.com.glink.common.FilePathManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Face albums on the robot: people, their album photos, registration with the phone's camera and the robot's. */
@RunWith(RobolectricTestRunner.class)
public class FaceAlbumsTest {
    /**
     * Time limit in milliseconds for every wait in this class.
     */
    private static final long WAIT = 15000;
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void peopleAreListedAddedRenamedAndDeleted() throws Exception {
        Robot robot = robot("FACEP001");
        Faces.addPerson(robot, "Ann", 0);
        Faces.addPerson(robot, "Bob", 0);
        ListView list = openFaces(2);
        assertEquals(Arrays.asList("Ann", "Bob"), names(list));

        // A click finds the first view with this id, which is why it lands on the first row.
        host.click("img_face_edit");   // Ann's row
        host.type("", "Anna");
        host.dialogButton("OK");
        host.waitFor("the new name", WAIT, () -> names(list).equals(Arrays.asList("Anna", "Bob")));

        host.click("img_face_delete");   // Anna's row
        host.dialogButton("OK");
        host.waitFor("one person", WAIT, () -> names(list).equals(Arrays.asList("Bob")));
        // Deleting the first person also removes album directory 1 on the robot.
        assertFalse(robot.albumDir(1).exists());

        host.click("img_right");
        host.type("hugo_et_edittext", "Carl");
        host.click("hugo_et_ok_button");
        host.waitFor(FaceModelActivity.class, WAIT);
        // The new name is looked up under 3 in the robot's people even though the first person was
        // deleted.
        assertEquals("Carl", Faces.people(robot).get(3));
        host.back();
        // Back on the list, the deleted row is gone and the new name follows the remaining one.
        host.waitFor("Carl listed", WAIT, () -> names(list).equals(Arrays.asList("Bob", "Carl")));
    }

    @Test
    public void aWrongNameIsRefusedWithTheAppsMessage() throws Exception {
        Robot robot = robot("FACEN001");
        openFaces(0);
        host.click("img_right");
        // The field filters as it is typed, so the space and digit never reach it.
        host.type("hugo_et_edittext", "B 2");   // the field keeps letters only: "B"
        assertEquals("B", host.text("hugo_et_edittext"));
        host.click("hugo_et_ok_button");
        // A one-letter name and a 26-letter name both get the same toast, matching its 2 to 25
        // range.
        assertEquals("Letters only, 2 to 25", ShadowToast.getTextOfLatestToast());
        host.type("hugo_et_edittext", "Abcdefghijklmnopqrstuvwxyz");
        host.click("hugo_et_ok_button");
        assertEquals("Letters only, 2 to 25", ShadowToast.getTextOfLatestToast());
        // The pause gives any stray request time to reach the robot before checking that it got
        // none.
        host.settle(500);
        assertTrue(Faces.people(robot).isEmpty());
        assertFalse(robot.log().toString().contains("add_name_request"));
    }

    @Test
    public void aNameSomeoneHasIsRefusedByTheRobot() throws Exception {
        Robot robot = robot("FACED001");
        Faces.addPerson(robot, "Ann", 0);
        openFaces(1);
        host.click("img_right");
        host.type("hugo_et_edittext", "ann");
        host.click("hugo_et_ok_button");
        // The robot refuses a lowercase copy of an existing name, so its name matching ignores
        // case; the list screen stays on top.
        host.waitFor("the refusal", WAIT, () -> "Face registration failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Faces.people(robot).size());
        assertTrue(host.top() instanceof FaceMainActivity);
    }

    @Test
    public void albumPhotosShowAreDeletedAndOpenFullScreen() throws Exception {
        Robot robot = robot("FACEA001");
        // The three photos are seeded on the robot beforehand; the returned id locates their files
        // later.
        int id = Faces.addPerson(robot, "Ann", 3);
        ListView list = openFaces(1);
        host.item("Ann");
        host.waitFor(FaceModelActivity.class, WAIT);
        GridView grid = (GridView) host.view("gridView_photo");
        // Waiting on the count alone is not enough, since cells can exist before their pictures
        // decode; loaded() also requires every bitmap.
        host.waitFor("three photos", WAIT, () -> grid.getCount() == 3 && loaded(grid));
        assertEquals("3 photo(s)", host.text("tv_use"));

        // img_right enters selection; picking cells 0 and 2 of the three leaves only the middle
        // photo.
        host.click("img_right");
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        assertEquals("2", host.text("tv_select_count"));
        host.click("tv_select_delete");
        host.waitFor("one photo", WAIT, () -> grid.getCount() == 1 && loaded(grid));
        List<File> left = Faces.photos(robot, id);
        assertEquals(1, left.size());
        // The remaining file is the middle one, named by the person's id, index 1 and a timestamp.
        assertEquals(id + "_1_20240101120001.jpg", left.get(0).getName());
        // The phone's album cache for this robot must match the robot's album exactly after the
        // delete.
        File cache = new File(FilePathManager.getInstance().getUsrPath("FACEA001") + "/facerec/album/jpg/" + id);
        assertEquals(Arrays.asList(left.get(0).getName()), Arrays.asList(cache.list()));

        grid.getChildAt(0).performClick();
        FacePreviewActivity preview = host.waitFor(FacePreviewActivity.class, WAIT);
        // The preview's source width of 640 shows the photo itself was decoded, not a placeholder.
        host.waitFor("the photo shows", WAIT, () -> preview.mViews.get(0).getSWidth() == 640);
    }

    @Test
    public void phoneCameraPhotosAreUploadedAndRegistered() throws Exception {
        Robot robot = robot("FACEC001");
        int id = Faces.addPerson(robot, "Dora", 0);
        openFaces(1);
        openAlbum("Dora");
        takePhonePhotos();
        assertEquals("3 photo(s)", host.text("tv_use"));
        // btn_1 starts the upload; the result dialog reports counts of successes and failures.
        host.click("btn_1");
        host.waitFor("the result", WAIT, () -> host.dialog() instanceof AlertDialog);
        assertEquals("Success: 3 photo(s)\nFail: 0 photo(s)", message());
        host.dialogButton("OK");
        host.waitFor(FaceModelActivity.class, WAIT);
        GridView grid = (GridView) host.view("gridView_photo");
        host.waitFor("three photos", WAIT, () -> grid.getCount() == 3);
        assertEquals(3, Faces.photos(robot, id).size());
        // Every upload was taken out of the robot's preview directory once registered.
        assertTrue(robot.previewDir().list().length == 0);
    }

    @Test
    public void robotCameraPhotosAreConfirmedAndRegistered() throws Exception {
        Robot robot = robot("FACER001");
        int id = Faces.addPerson(robot, "Finn", 0);
        openFaces(1);
        openAlbum("Finn");
        host.click("btn_add");
        // "Hugo Mode" chooses the robot's own camera, which the robot confirms by logging the
        // video start.
        host.item("Hugo Mode");
        host.waitFor(FaceRegisterActivity.class, WAIT);
        assertTrue(robot.awaitLog("video started", WAIT));
        host.click("imageButtonPhoto");
        host.waitFor(FaceConfirmActivity.class, WAIT);
        GridView grid = (GridView) host.view("gridView_photo");
        host.waitFor("the robot's photo", WAIT, () -> grid.getCount() == 1 && loaded(grid));
        // The robot's photo is read now, because registering removes it from the preview
        // directory.
        File preview = robot.previewDir().listFiles()[0];
        byte[] photo = Files.readAllBytes(preview.toPath());
        host.click("btn_save");   // nothing chosen: nothing sent
        host.settle(300);
        assertTrue(host.dialogs().isEmpty());
        grid.getChildAt(0).performClick();
        host.click("btn_save");
        host.waitFor("the result", WAIT, () -> host.dialog() instanceof AlertDialog);
        // This path's result text is worded differently from the phone path and uses a full-width
        // colon.
        assertEquals("Success: 1 pics\nFail\uff1a0 pics", message());
        host.dialogButton("OK");
        host.waitFor(FaceModelActivity.class, WAIT);
        GridView album = (GridView) host.view("gridView_photo");
        host.waitFor("the photo in the album", WAIT, () -> album.getCount() == 1);
        // The album copy must be byte-identical to what the robot captured.
        assertArrayEquals(photo, Files.readAllBytes(Faces.photos(robot, id).get(0).toPath()));
        assertFalse(preview.exists());
    }

    @Test
    public void eachUploadedPhotoGetsItsOwnResultWhenTheAlbumFillsUp() throws Exception {
        Robot robot = robot("FACEF001");
        // Seven seeded photos plus the two copied below plus one accepted upload give the 10
        // counted at the end; the other two uploads fail.
        int id = Faces.addPerson(robot, "Eve", 7);
        openFaces(1);
        openAlbum("Eve");
        takePhonePhotos();
        // The copies land after capture but before upload, so the app's view of the album is stale
        // when it uploads.
        File one = Faces.photos(robot, id).get(0);   // meanwhile another phone registers two photos
        Files.copy(one.toPath(), new File(robot.albumDir(id), id + "_7_20240102120000.jpg").toPath());
        Files.copy(one.toPath(), new File(robot.albumDir(id), id + "_8_20240102120001.jpg").toPath());
        host.click("btn_1");
        host.waitFor("the result", WAIT, () -> host.dialog() instanceof AlertDialog);
        assertEquals("Success: 1 photo(s)\nFail: 2 photo(s)", message());
        host.dialogButton("OK");   // ends the upload screen and its upload thread
        assertEquals(10, Faces.photos(robot, id).size());
        // Exactly two register lines end in status 5, one for each refused photo.
        assertEquals(2, robot.log().stream().filter(l -> l.matches("face: register .* status 5")).count());
    }

    @Test
    public void failedOrEmptyUploadsEndTheWaitAndLeavingEndsTheUploads() throws Exception {
        Robot robot = robot("FACEU001");
        Faces.addPerson(robot, "Gus", 0);
        openFaces(1);
        openAlbum("Gus");
        takePhonePhotos();
        // With its preview directory gone, the robot cannot take uploads: the first attempt ends
        // with the failure toast and no dialog left open.
        assertTrue(robot.previewDir().delete());   // the robot takes no upload
        host.click("btn_1");
        host.waitFor("the failure", WAIT, () -> "Face registration failed.".equals(ShadowToast.getTextOfLatestToast()) && host.dialogs().isEmpty());
        assertTrue(robot.previewDir().mkdirs());
        File dir = new File(FilePathManager.getInstance().getUsrPath("FACEU001") + "/facerec/preview/jpg");
        String[] queued = dir.list();
        // Removing one of the three queued files from the phone leaves two to upload on the retry.
        assertTrue(new File(dir, queued[2]).delete());   // the last one queued is gone from the phone
        host.click("btn_1");
        host.waitFor("the result", WAIT, () -> host.dialog() instanceof AlertDialog);
        assertEquals("Success: 2 photo(s)\nFail: 0 photo(s)", message());
        host.dialogButton("OK");
        host.waitFor(FaceModelActivity.class, WAIT);
        host.waitFor("the album listed", WAIT, () -> host.view("btn_add").getVisibility() == View.VISIBLE);

        takePhonePhotos();
        host.click("img_right").settle(300);
        // Three rounds of picking the first cell and deleting it empty the freshly taken set.
        for (int i = 0; i < 3; i++) host.click("gridview_item_iv").click("tv_select_delete").settle(300);
        assertEquals("0 photo(s)", host.text("tv_use"));
        // With zero photos, the upload button opens nothing.
        host.click("img_right").click("btn_1").settle(300);   // no photo left to upload
        assertTrue(host.dialogs().isEmpty());
        // The prefix count is taken before leaving, so the wait below can see a new line appear
        // once the upload screen closes.
        long cancels = robot.log().stream().filter(l -> l.startsWith("recv 0x3C")).count();
        host.click("layout_left");
        host.waitFor("the uploads ended", WAIT, () -> robot.log().stream().filter(l -> l.startsWith("recv 0x3C")).count() > cancels);
    }

    // ------------------------------------------------------------------------------------------

    /** Phone Mode from the album: three photos (front, left side, right side), then the upload screen. */
    private void takePhonePhotos() {
        // The header must name each pose in turn; each shot is kept with btn_save, and after the
        // third the upload screen opens.
        host.click("btn_add");
        host.item("Phone Mode");
        host.waitFor(FaceMobileCameraActivity.class, WAIT);
        for (String pose : new String[]{"Front", "Left side", "Right side"}) {
            assertEquals(pose, host.text("tv_camera_header_title"));
            host.click("btn_shutter_camera");
            host.waitFor("the picture", WAIT, () -> host.view("ly_picture").getVisibility() == View.VISIBLE);
            host.click("btn_save");
        }
        host.waitFor(FaceUploadActivity.class, WAIT);
    }

    /** A robot bound to its own user, who is the phone's stored user. */
    private static Robot robot(String cid) throws Exception {
        // The lowercased id is the user name, so each robot gets its own user; binding and storing
        // that user lets the start sign in straight to home.
        String name = cid.toLowerCase();
        Robot robot = StandIns.robots().addRobot(cid, "pw" + cid, "SN" + cid);
        robot.setAlexaLoggedIn(true);
        StandIns.cloud().addUser(name, name + "@example.com", "Secret123");
        robot.bindTo(name);
        RobotHome.storeUser(name, "Secret123");
        return robot;
    }

    /** Start, home screen with the robot online, then the face manager listing count people. */
    private ListView openFaces(int count) {
        // Assigns the shared host field, which every other helper uses.
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, 20000);
        host.waitFor("online", WAIT, () -> host.view("hugo_home_status_online").getVisibility() == View.VISIBLE);
        host.click("hugo_face_manger");
        host.waitFor(FaceMainActivity.class, WAIT);
        ListView list = (ListView) host.view("lv_name");
        // Also waits until no dialog is open, so later taps reach the list.
        host.waitFor(count + " people", WAIT, () -> list.getCount() == count && host.dialogs().isEmpty());
        return list;
    }

    private void openAlbum(String name) {
        host.item(name);
        host.waitFor(FaceModelActivity.class, WAIT);
        // btn_add turning visible marks the album as loaded.
        host.waitFor("the album listed", WAIT, () -> host.view("btn_add").getVisibility() == View.VISIBLE);
    }

    /**
     * Reads only the rows currently laid out as children, so rows scrolled out of view would be
     * missing.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_face_name)).getText().toString());
        return names;
    }

    /**
     * False until every item has a cell and each cell shows a bitmap with its progress bar hidden;
     * for example, 3 items with 2 cells gives false.
     */
    private static boolean loaded(GridView grid) {
        if (grid.getChildCount() < grid.getCount()) return false;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell.findViewById(R.id.pb_face_photo).getVisibility() == View.VISIBLE
                    || !(((ImageView) cell.findViewById(R.id.img_face_photo)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
        }
        return true;
    }

    /**
     * Needs an open dialog; reads its standard message text.
     */
    private String message() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
