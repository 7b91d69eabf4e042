/*
 * Holds the four text parts of an update answer and a numeric update type, each set on its own.
 * Nothing here splits the answer text; the type can be set but not read back.
 */
package com.evrino.hugo.modul;

/** The robot's firmware-update answer: needUpdate#date#versionNumber#versionNote. */
public class RobotUpdateMD {
    /**
     * Kept as text rather than a boolean, with no conversion here.
     */
    private String needUpate;
    private String date;
    private String versionNumber;
    private String versionNote;
    /**
     * Stays 0 until set.
     */
    private int updatetype;

    public void setNeedUpate(String needUpate) {
        this.needUpate = needUpate;
    }

    public String getNeedUpate() {
        return needUpate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNote(String versionNote) {
        this.versionNote = versionNote;
    }

    public String getVersionNote() {
        return versionNote;
    }

    public void setUpdatetype(int updatetype) {
        this.updatetype = updatetype;
    }
}
