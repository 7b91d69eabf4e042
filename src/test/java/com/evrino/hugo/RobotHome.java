package com.evrino.hugo;

import android.view.View;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.util.DataUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.robot.Robot;

/** Test set-up: an account at the server stand-in whose robots are in the robot stand-in. */
final class RobotHome {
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
        Map<String, String> stored = new HashMap<>();
        stored.put("username", user);
        stored.put("password", "Secret123");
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

    static Robot robot(String cid) {
        return StandIns.robots().robot(cid);
    }
}
