package com.evrino.hugo.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: opens the app under Robolectric with the stand-ins running.
 *   mvn -q test-compile exec:exec@run -Dhugo.actions="click:activity_launch_login"
 * Prints the screen after each action and writes target/app.png.
 */
public final class RunApp {
    private RunApp() {}

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("hugo.actions", String.join(" ", args));
        }
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
