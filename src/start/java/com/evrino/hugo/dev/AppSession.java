package com.evrino.hugo.dev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The session that RunApp drives (not a test: surefire skips the name). Opens the app through
 * Host, takes the actions of setting hugo.actions one by one (after each the app runs hugo.settle
 * ms, and on until what shows stays the same; the action stdin takes further actions from standard
 * input, one a line, until its end), prints the screen after each, and
 * writes a screenshot (setting hugo.screenshot, default target/app.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {

    /** Stands for the end of standard input in the queue of its lines. */
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        long settle = Long.parseLong(System.getProperty("hugo.settle", "1500"));
        Host host = Host.start(System.out, 0);
        try {
            host.settleQuiet(settle, 800, 20000);
            System.out.print(host.screen());
            String actions = System.getProperty("hugo.actions", "").trim();
            for (String action : actions.isEmpty() ? new String[0] : actions.split("\\s+")) {
                if (!action.equals("stdin")) {
                    act(host, action, settle);
                    continue;
                }
                // further actions from standard input, one a line, until its end; the app runs meanwhile
                BlockingQueue<String> lines = readLines();
                for (String line; (line = nextLine(host, lines)) != END; ) {
                    if (!line.trim().isEmpty()) act(host, line.trim(), settle);
                }
            }
            File png = host.screenshot(new File(System.getProperty("hugo.screenshot", "target/app.png")));
            System.out.println("== screenshot " + png.getAbsolutePath());
        } catch (Host.AppExit e) {
            System.out.println("== " + e.getMessage() + ": the app has ended");
        } finally {
            host.close();
        }
    }

    private static void act(Host host, String action, long settle) {
        System.out.println("== action " + action);
        host.act(action);
        if (!action.startsWith("wait:")) host.settleQuiet(settle, 800, 10000);
        System.out.print(host.screen());
    }

    /** Standard input's lines, read by a thread of their own, then END. */
    private static BlockingQueue<String> readLines() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("== standard input: " + e);
            }
            lines.add(END);
        }, "standard input");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** The next line (or END), the output flushed first; the app runs while it waits. */
    private static String nextLine(Host host, BlockingQueue<String> lines) {
        System.out.flush();
        String line;
        while ((line = lines.poll()) == null) host.settle(100);
        return line;
    }
}
