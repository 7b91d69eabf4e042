/*
 * Mutable holder of one answer: a success flag, a message, a numeric code, a string parameter map
 * and a JSON data array. The defaults are false, null, 0, an empty map and null.
 */
package com.evrino.hugo.server.modul;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app keeps of one cloud-server answer. A failed parse leaves isSuccess false and code 0.
 */
public class ServerRespond {
    private boolean success;
    private String msg;
    private int code;
    /**
     * Starts as an empty HashMap, so getParamMap returns null only after setParamMap(null). The
     * getter returns the live map, so changes made through it land here.
     */
    private Map<String, String> paramMap = new HashMap<String, String>();
    /**
     * Set-only; no getter reads it back.
     */
    private JSONArray dataList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public void setDataList(JSONArray dataList) {
        this.dataList = dataList;
    }
}
