/*
 * Plain data holder for one row of the upload list, with the same eight fields, types and accessor
 * names as DownloadMD, so a caller can fill either with identical getter and setter calls. Setters
 * store arguments as given; unset fields stay null or 0.
 */
package com.evrino.hugo.look.modul;

/**
 * 上传的适配器bean
 */
public class UploadMD {

    /**
     * 文件名
     */
    private String filename;
    /**
     * 深度（一级目录、二级目录、三级目录……）
     */
    private int deep;
    /**
     * 类型，是否为目录
     */
    private String isdir;
    /**
     * 文件大小，单位字节
     */
    private long filesize;
    /**
     * 创建时间
     */
    private long ctime;

    /**
     * 是否选中
     */
    private String isChecked;
    /**
     * 是否正在上传
     */
    private String isDownloading;

    /**
     * 上传进度
     */
    private int process;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getDeep() {
        return deep;
    }

    public void setDeep(int deep) {
        this.deep = deep;
    }

    /**
     * isdir, isChecked and isDownloading are Strings, not booleans, and this class never parses
     * them.
     */
    public String getIsdir() {
        return isdir;
    }

    public void setIsdir(String isdir) {
        this.isdir = isdir;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(String isChecked) {
        this.isChecked = isChecked;
    }

    public String getIsDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(String isDownloading) {
        this.isDownloading = isDownloading;
    }

    /**
     * process is a plain int with no range check, so any bounds on the progress value are up to
     * the caller.
     */
    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }
}
