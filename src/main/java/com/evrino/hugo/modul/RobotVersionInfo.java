/*
 * Holds the eight text parts of the version file, each with a matching getter and setter, plus an
 * int form of the software number. Nothing here splits the file or checks that each part is
 * present, so a field left unset reads back as null.
 */
package com.evrino.hugo.modul;

/** The robot's version file, split on '_': customNum_hardNum_modelNum_softNum_sNum_zNum_PLBNum_PHBNum. */
public class RobotVersionInfo {
    private String customNum;
    private String hardNum;
    private String modelNum;
    private String softNum;
    private String sNum;
    private String zNum;
    private String pLBNum;
    private String pHBNum;
    /**
     * Kept apart from softNum and stays 0 until set. setSoftNum does not touch it, so both setters
     * must be called to keep the two in step.
     */
    private int softNum2;

    public void setCustomNum(String customNum) {
        this.customNum = customNum;
    }

    public String getCustomNum() {
        return customNum;
    }

    public void setHardNum(String hardNum) {
        this.hardNum = hardNum;
    }

    public String getHardNum() {
        return hardNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setSoftNum(String softNum) {
        this.softNum = softNum;
    }

    public String getSoftNum() {
        return softNum;
    }

    public void setSNum(String sNum) {
        this.sNum = sNum;
    }

    public String getSNum() {
        return sNum;
    }

    public void setZNum(String zNum) {
        this.zNum = zNum;
    }

    public String getZNum() {
        return zNum;
    }

    public void setPLBNum(String pLBNum) {
        this.pLBNum = pLBNum;
    }

    public String getPLBNum() {
        return pLBNum;
    }

    public void setPHBNum(String pHBNum) {
        this.pHBNum = pHBNum;
    }

    public String getPHBNum() {
        return pHBNum;
    }

    public void setSoftNum2(int softNum2) {
        this.softNum2 = softNum2;
    }

    public int getSoftNum2() {
        return softNum2;
    }
}
