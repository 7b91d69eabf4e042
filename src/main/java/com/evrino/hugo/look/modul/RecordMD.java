/*
 * Mutable state for one row of the recording list. The activity keeps these objects in its lists,
 * changes the fields in place and then notifies the adapter.
 */
package com.evrino.hugo.look.modul;

/**
 * 录像列表的适配器bean
 */
public class RecordMD {

    /**
     * 文件名
     */
    private String filename;
    /**
     * 文件大小，单位字节
     */
    private long filesize;
    /**
     * 是否正在下载
     */
    private boolean downloading;
    /**
     * 1 only on the robot, 2 on the robot and downloaded, 3 only on the phone
     */
    private int type;
    /**
     * 下载进度 0..100
     */
    private int process;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * True only for the item currently held as the activity's downloadMD.
     */
    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Set to 0 when a download starts or fails, and to 100 when it completes.
     */
    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }
}
