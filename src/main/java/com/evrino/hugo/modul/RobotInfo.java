/*
 * Holds the robot's versions and storage sizes, filled only through setters. It has no getters and
 * no logic, so the values are only stored here.
 */
package com.evrino.hugo.modul;

/** The robot's versions and its system and SD-card sizes in GB. */
public class RobotInfo {
    private String hardVersion;
    private String softVersion;
    /**
     * Plain floats that default to 0 until set; nothing converts, rounds or checks that free space
     * stays below the total.
     */
    private float system_total;
    private float system_left;
    private float sdCard_total;
    private float sdCard_left;

    public void setHardVersion(String hardVersion) {
        this.hardVersion = hardVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public void setSystem_total(float system_total) {
        this.system_total = system_total;
    }

    public void setSystem_left(float system_left) {
        this.system_left = system_left;
    }

    public void setSdCard_total(float sdCard_total) {
        this.sdCard_total = sdCard_total;
    }

    public void setSdCard_left(float sdCard_left) {
        this.sdCard_left = sdCard_left;
    }
}
