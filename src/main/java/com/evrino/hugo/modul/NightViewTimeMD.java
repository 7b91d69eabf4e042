package com.evrino.hugo.modul;

/** The robot's night-view period, HH:mm to HH:mm. */
public class NightViewTimeMD {
    private String startTime;
    private String endTime;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
