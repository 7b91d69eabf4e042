/*
 * Holds the robot's Wi-Fi strength and battery state through setters only. The ints default to 0
 * and the flags to false until set.
 */
package com.evrino.hugo.modul;

/** The robot's Wi-Fi strength and battery state. */
public class RobotWiFiBatteryMD {
    private int wiFi;
    /**
     * Presence, level and charging are independent fields; nothing here ties the level to
     * battery_exist.
     */
    private boolean battery_exist;
    private int battery;
    private boolean battery_isCharge;

    public void setWiFi(int wiFi) {
        this.wiFi = wiFi;
    }

    public void setBattery_exist(boolean battery_exist) {
        this.battery_exist = battery_exist;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBattery_isCharge(boolean battery_isCharge) {
        this.battery_isCharge = battery_isCharge;
    }
}
