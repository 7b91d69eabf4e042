package com.evrino.hugo.modul;

/** A Wi-Fi network the robot sees. */
public class RobotAvaibleWifiMD {
    private String ssid;
    private String quality;

    public RobotAvaibleWifiMD(String ssid, String quality) {
        this.ssid = ssid;
        this.quality = quality;
    }
}
