package com.evrino.hugo.dev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The session that RunApp drives (not a test: surefire skips the name). Opens the app through
 * Host, takes the actions of setting hugo.actions one by one (after each the app runs hugo.settle
 * ms, and on until what shows stays the same), prints the screen after each, and
 * writes a screenshot (setting hugo.screenshot, default target/app.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {

    @Test
    public void run() throws Exception {
        long settle = Long.parseLong(System.getProperty("hugo.settle", "1500"));
        Host host = Host.start(System.out, 0);
        try {
            host.settleQuiet(settle, 800, 20000);
            System.out.print(host.screen());
            String actions = System.getProperty("hugo.actions", "").trim();
            for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
                System.out.println("== action " + action);
                host.act(action);
                if (!action.startsWith("wait:")) host.settleQuiet(settle, 800, 10000);
                System.out.print(host.screen());
            }
            File png = host.screenshot(new File(System.getProperty("hugo.screenshot", "target/app.png")));
            System.out.println("== screenshot " + png.getAbsolutePath());
        } catch (Host.AppExit e) {
            System.out.println("== " + e.getMessage() + ": the app has ended");
        } finally {
            host.close();
        }
    }
}
