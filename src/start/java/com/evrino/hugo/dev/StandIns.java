package com.evrino.hugo.dev;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import standin.robot.Faces;
import standin.robot.Media;
import standin.robot.Robot;
import standin.robot.RobotStandIn;
import standin.robot.WifiSetup;
import standin.server.CloudServer;

/**
 * Starts the stand-ins once per JVM, before the app's classes read the settings that point at
 * them: the cloud-server stand-in (hugo.server.url) and the robot stand-in (hugo.robot.addr).
 * The robots' storage is a fresh folder, or the one setting hugo.robot.disk names.
 * Start options (system properties): hugo.users = name:e-mail:password,... puts verified
 * accounts into the server stand-in; hugo.robots = cid:password:serial[:owner],... puts robots
 * into the robot stand-in, each bound to its owner at the server stand-in; hugo.setup = cid,...
 * names the robots powered on and waiting to be put on Wi-Fi (hugo.cooee.addr points the app's
 * Wi-Fi setup sender at them), by default those of hugo.robots without an owner; hugo.robot.photos = N and
 * hugo.robot.recordings = N have each robot take N photos and N recordings first; hugo.robot.faces =
 * name:N,... has each robot know these people, each with N photos in the face album; hugo.robot.version
 * = N gives them the soft version N (the app shows voice listening from 30313 on); hugo.robot.update =
 * N has each offer a firmware update to soft version N, dated today.
 */
public final class StandIns {
    private static CloudServer cloud;
    private static RobotStandIn robots;
    private static WifiSetup wifiSetup;

    private StandIns() {}

    public static synchronized void ensureStarted() {
        if (cloud != null) return;
        try {
            cloud = CloudServer.start();
            System.setProperty("hugo.server.url", cloud.baseUrl());
            String disk = System.getProperty("hugo.robot.disk", "");
            robots = RobotStandIn.start(disk.isEmpty() ? Files.createTempDirectory("robot-disk").toFile() : new File(disk));
            System.setProperty("hugo.robot.addr", robots.addr());
            wifiSetup = WifiSetup.start();
            System.setProperty("hugo.cooee.addr", wifiSetup.addr());
            String users = System.getProperty("hugo.users", "").trim();
            for (String one : users.isEmpty() ? new String[0] : users.split(",")) {
                String[] f = one.split(":");
                cloud.addUser(f[0], f[1], f[2]);
            }
            String spec = System.getProperty("hugo.robots", "").trim();
            String setup = "," + System.getProperty("hugo.setup", "").replace(" ", "") + ",";
            for (String one : spec.isEmpty() ? new String[0] : spec.split(",")) {
                String[] f = one.split(":");
                Robot r = robots.addRobot(f[0], f[1], f[2]);
                if (f.length > 3) r.bindTo(f[3]);
                String soft = System.getProperty("hugo.robot.version", "").trim();
                if (!soft.isEmpty()) {
                    String[] v = r.versionInfo().split("_", -1);
                    v[3] = soft;
                    r.setVersionInfo(String.join("_", v));
                }
                String update = System.getProperty("hugo.robot.update", "").trim();
                if (!update.isEmpty()) r.offerUpdate(update, new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "-");
                if (setup.equals(",,") ? f.length < 4 : setup.contains("," + f[0] + ",")) wifiSetup.waitForSetup(r);
                Media.seed(r, Integer.getInteger("hugo.robot.photos", 0), Integer.getInteger("hugo.robot.recordings", 0));
                String faces = System.getProperty("hugo.robot.faces", "").trim();
                for (String person : faces.isEmpty() ? new String[0] : faces.split(",")) {
                    String[] p = person.split(":");
                    Faces.addPerson(r, p[0], p.length > 1 ? Integer.parseInt(p[1]) : 0);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    public static CloudServer cloud() {
        ensureStarted();
        return cloud;
    }

    public static RobotStandIn robots() {
        ensureStarted();
        return robots;
    }

    /** The robots' Wi-Fi setup side (robots waiting to be put on Wi-Fi). */
    public static WifiSetup wifiSetup() {
        ensureStarted();
        return wifiSetup;
    }

    /**
     * What the end of the app's process does: the app's own tear-down (link threads, queues), then
     * its singletons are dropped, so that the next start begins as a new process.
     */
    static void endOfProcess() {
        try {
            www.glinkwin.com.glink.database.DeviceList.getInstance().destroyGlinkGroup();
        } catch (RuntimeException e) {
            System.out.println("== end of process: " + e);
        }
        // the app's RxJava timers (e.g. the version check after a Wi-Fi setup) end with the process
        io.reactivex.schedulers.Schedulers.shutdown();
        io.reactivex.schedulers.Schedulers.start();
        for (String name : new String[]{"com.evrino.hugo.Global", "com.evrino.hugo.util.AppStatusManager",
                "com.evrino.hugo.server.util.ServerGroup", "www.glinkwin.com.glink.database.DeviceList",
                "www.glinkwin.com.glink.ssudp.SSUDPClientGroup", "www.glinkwin.com.glink.common.FilePathManager",
                "com.evrino.hugo.look.util.ImageDownLoader", "com.evrino.hugo.face.util.FaceImgDownLoader"}) {
            dropStatics(name);
        }
    }

    private static void dropStatics(String className) {
        try {
            Class<?> c = Class.forName(className);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
