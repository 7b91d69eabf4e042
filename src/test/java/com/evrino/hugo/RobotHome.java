package com.evrino.hugo;

import android.view.View;
import android.widget.ImageView;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.look.LookMainActivity;
import com.evrino.hugo.util.DataUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.robot.Robot;

/** Test set-up: an account at the server stand-in whose robots are in the robot stand-in. */
public final class RobotHome {
    private RobotHome() {
    }

    /** A verified account with the robots cids (bound to it, Alexa already linked), kept as the app's stored user. */
    static void account(String user, String... cids) throws IOException {
        StandIns.cloud().addUser(user, user + "@example.com", "Secret123");
        for (String cid : cids) {
            Robot robot = StandIns.robots().addRobot(cid, "pw-" + cid, "SN-" + cid);
            robot.setAlexaLoggedIn(true);
            robot.bindTo(user);
        }
        storeUser(user, "Secret123");
    }

    /**
     * A stored account whose robot (firmware version soft) stays offline until toMediaHub: the home
     * screen asks a robot its version once it comes online there.
     */
    public static Robot mediaRobot(String user, String cid, int soft) throws IOException {
        account(user, cid);
        Robot robot = robot(cid);
        robot.setVersionInfo("STANDIN_HW10_H100_" + soft + "_S1_Z1_PLB1_PHB1");
        robot.setOnline(false);
        return robot;
    }

    /** With the app started for mediaRobot's account: the robot comes online on the home screen, then the media hub opens. */
    public static void toMediaHub(Host host, Robot robot) {
        host.waitFor(MainActivity.class, 20000);
        robot.setOnline(true);
        host.waitFor("the start-up questions", 20000, () -> robot.log().stream().anyMatch(l -> l.startsWith("country code")));
        host.click("hugo_home_cam_parent");
        host.waitFor(LookMainActivity.class, 20000);
    }

    /** The user the app keeps for its next start, as a log-in leaves it (e-mail user@example.com). */
    public static void storeUser(String user, String password) {
        Map<String, String> stored = new HashMap<>();
        stored.put("username", user);
        stored.put("password", password);
        stored.put("email", user + "@example.com");
        DataUtils.setDefaultUser(RuntimeEnvironment.getApplication(), stored);
    }

    /** Starts the app for the stored user and waits for the home screen to show the robot online. */
    static Host start() {
        Host host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, 20000);
        host.waitFor("the robot online", 10000, () -> shows(host, "hugo_home_status_online"));
        return host;
    }

    static boolean shows(Host host, String id) {
        return host.view(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the app run until the robot has logged a line containing part. */
    static void await(Host host, Robot robot, String part) {
        host.waitFor("robot " + robot.cid() + ": " + part, 8000, () -> count(robot, part) > 0);
    }

    static int count(Robot robot, String part) {
        int n = 0;
        for (String line : robot.log()) if (line.contains(part)) n++;
        return n;
    }

    /** The image view id shows the drawable resId. */
    static boolean showsIcon(Host host, String id, int resId) {
        ImageView v = (ImageView) host.view(id);
        return v.getDrawable() != null && v.getDrawable().getConstantState()
                == RuntimeEnvironment.getApplication().getDrawable(resId).getConstantState();
    }

    /** The robots the server stand-in holds for the session token, as its /queryRobot answers. */
    static String robotsAtServer(String token) throws IOException {
        return post("/queryRobot", "", token);
    }

    /** A new session of the user (which ends the app's session). */
    static String logIn(String user) throws Exception {
        String login = post("/user/login", "username=" + user + "&password=Secret123", null);
        return new org.json.JSONObject(login).getString("token");
    }

    private static String post(String path, String form, String token) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("hugo.server.url") + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (token != null) http.setRequestProperty("ROBOT-AUTHORIZATION", token);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    static Robot robot(String cid) {
        return StandIns.robots().robot(cid);
    }
}
