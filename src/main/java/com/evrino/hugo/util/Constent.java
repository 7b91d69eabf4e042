/*
 * Builds the commands the app sends to the robot and parses the robot's replies. Commands come in
 * three forms: shell command lines, short text commands with values appended after fixed prefixes,
 * and JSON objects serialized behind a channel prefix (JSONCMD_, asr_ or alexa_). Replies are
 * split on '#' or '_', or read as JSON, into model objects. Most parsers catch their exceptions
 * and return a default, null or a partly filled object rather than failing. CheckRobotVersionInfo,
 * SyncTimeZone and sendCountryCode queue requests on the shared PrivateUdpQueue and run in that
 * order, each step only after a reply without "Error", and the parsed version is stored in the
 * Global singleton.
 */
package com.evrino.hugo.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evrino.hugo.Global;
import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.modul.ChatHistoryMD;
import com.evrino.hugo.modul.NightViewTimeMD;
import com.evrino.hugo.modul.RobotAvaibleWifiMD;
import com.evrino.hugo.modul.RobotInfo;
import com.evrino.hugo.modul.RobotUpdateMD;
import com.evrino.hugo.modul.RobotVersionInfo;
import com.evrino.hugo.modul.RobotWiFiBatteryMD;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;

public class Constent {

    public static String ROBOT_MODEL_VERSION = "H100";

    /**
     * Software versions as integers, in the same form EXTRACT_VERSION_ROBOT puts in softNum2 (a
     * software field of "30312" becomes 30312). ALEXA_LIMIT_DATA maps the first four of these to
     * limit strings.
     */
    public static int ROBOT_VERSION_030309 = 30309;
    public static int ROBOT_VERSION_030310 = 30310;
    public static int ROBOT_VERSION_030311 = 30311;
    public static int ROBOT_VERSION_030312 = 30312;
    public static int ROBOT_VERSION_030313 = 30313;
    public static int ROBOT_FLAG_BELOW_24_ZH = 0;
    public static int ROBOT_FLAG_24_ZH = 1;


    public static int UPDATE_APP = 1;
    public static int UPDATE_ROBOT = 2;

    public static int INIT_PWD = 3;
    public static int LOGIN_PWD = 2;
    public static int ADMIN_PWD = 1;

    public static int TYPE_PASSWORD_NEW = 1;
    public static int TYPE_PASSWORD_RE = 2;

    public static int TYPE_CN = 1;
    public static int TYPE_EN = 2;

    public static String DEFAULT_PWD = "12345678";

    /**
     * Activity request/result code pairs. All values from 101 to 10007 here are distinct, so
     * results from the password, QR code and smart-config screens can be told apart.
     */
    public static final int PASSWORD_INPUT_REQUESTCODE = 101;
    public static final int PASSWORD_INPUT_RESULTCODE = 102;

    public static final int QRCODE_CONNECT_REQUESTCODE = 10001;
    public static final int QRCODE_CONNECT_RESULTCODE = 10002;

    public static final int SMARTCONFIG_CONNECT_REQUESTCODE = 10003;
    public static final int SMARTCONFIG_CONNECT_RESULTCODE = 10004;

    public static final int SMARTCONFIG_CONNECT_V2_RESULTCODE = 10005;

    public static final int SMARTCONFIG_SERVICE_REQUESTCODE = 10006;
    public static final int SMARTCONFIG_SERVICE_RESULTCODE = 10007;

    public static String IFLY = "ifly";
    public static String KADHO = "kadho";

    public static String ACAPELA_CATHERIN = "0";
    public static String ACAPELA_JOSH = "1";
    public static String ACAPELA_PETER = "2";
    public static String ACAPELA_SHARON = "3";

    /**
     * MINIONS_MODE and MINIONS_MINIONS_MODE hold the same value "2", and NANNAN_MODE and
     * NANNAN_MINIONS_MODE both hold "3", so comparing against either name in a pair matches the
     * same input.
     */
    public static String MINIONS_MODE = "2";
    public static String MINIONS_MINIONS_MODE = "2";
    public static String MINIONS_CATHERINE_MODE = "4";

    public static String NANNAN_MODE = "3";
    public static String NANNAN_MINIONS_MODE = "3";
    public static String NANNAN_CATHERINE_MODE = "5";

    public static int operation_0 = 0;
    public static int operation_1 = 1;
    public static int operation_2 = 2;
    public static int operation_3 = 3;
    public static int operation_4 = 4;
    public static int operation_5 = 5;
    public static int operation_6 = 6;


    /**
     * Two parallel 16-entry tables of ascending values: local runs 0 to 15 and remote runs 30 to
     * 58. Any index that is valid in one table is valid in the other.
     */
    public static int[] local_progress_bar = {0,1,2,3,4,5,6,7,8,9, 10,11,12,13,14,15};
    public static int[] remote_progress_bar = {30,35,40,42,44,46,48,50, 51,52,53,54,55,56,57,58};


    public static String CHANGE_BACKGROUND_BROADCAST = "com.evrino.robot.changebg";

    /**
     * Whole shell command lines, argument included, sent as they stand with nothing appended.
     */
    public static String PTZ_CONTROL_TURNHEAD_LEFT = "/pilot-app/pilot-bin/ptz_control turnhead left";
    public static String PTZ_CONTROL_TURNHEAD_RIGHT = "/pilot-app/pilot-bin/ptz_control turnhead right";
    public static String PTZ_CONTROL_BLINKEYELID = "/pilot-app/pilot-bin/ptz_control blinkeyelid";
    public static String PTZ_CONTROL_TURNEYE = "/pilot-app/pilot-bin/ptz_control turneye";
    public static String PTZ_CONTROL_SHAKE_HEAD = "/pilot-app/pilot-bin/ptz_control shake_head";

    /**
     * Prefixes that end in "_" or "#" (and SET_ROBOT_STANDBY_TIME, which ends in a space) expect
     * the caller to append a value. sendTimeZone shows the pattern: NEW_ZONE + zone id + "#" +
     * offset text.
     */
    public static String TIME_ZONE = "timezone_";
    public static String NEW_ZONE = "newzone#";
    public static String SET_SYSTEM_LANGUAGE = "lan_set_";
    public static String GET_SYSTEM_LANGUAGE = "lan_get";
    public static String GET_SYSYTEM_VOLUME = "vol_get";
    public static String SET_SYSYTEM_VOLUME = "vol_set_";
    public static String GET_SOUND_EFFECTS = "cat /pilot-app/pilot-config/morphtype.cfg";
    public static String CHECK_REMOTE_UPDATE_ROBOT = "/pilot-app/pilot-bin/remote_upgrade remote_quer_ver";
    public static String BEGIN_REMOTE_UPDATE_ROBOT = "/pilot-app/pilot-bin/remote_upgrade remote_start_upgrade";
    public static String WIFI_BATTERY_STATUS = "/bin/wifi_battery_status_get.sh";
    public static String ROBOT_STATUS_INFO = "/bin/get_meminfo.sh";
    /**
     * CheckRobotVersionInfo sends this command, and EXTRACT_VERSION_ROBOT parses the
     * underscore-separated text it returns.
     */
    public static String ROBOT_VERSION_INFO = "cat /pilot-app/pilot-config/verinfo";
    public static String ROBOT_VERSION_DEBUG = "cat /pilot-app/pilot-config/interVer";
    public static String GET_ROBOT_STANDBY_TIME = "/bin/standby_time.sh get";
    public static String SET_ROBOT_STANDBY_TIME = "/bin/standby_time.sh set ";
    public static String HELP_WEB_URL_ZH = "http://server01.vendor.example/app/userGuide.do";
    public static String FAQ_WEB_URL_EN = "http://server01.vendor.example/app/faq.do";

    /**
     * Channel prefixes for JSON commands. Builders here return one of them followed by the
     * serialized object; for example, GET_TIMEZONE_REQUEST gives JSONCMD_ plus an object holding
     * cmd get_timezone_request and cmd_id 124.
     */
    public static String JSON_STR = "JSONCMD_";
    public static String ASR_STR = "asr_";
    public static String ALEXA_STR = "alexa_";

    /**
     * Limit strings looked up by ALEXA_LIMIT_DATA. The 030310 and 030311 entries share one value,
     * and ALEXA_LIMIT_NONE is the fallback for any other version.
     */
    public static String ALEXA_LIMIT_030309 = "2018-01-01";
    public static String ALEXA_LIMIT_030310 = "2019-07-01";
    public static String ALEXA_LIMIT_030311 = "2019-07-01";
    public static String ALEXA_LIMIT_030312 = "2020-03-30";
    public static String ALEXA_LIMIT_NONE = "2030-03-30";

    /**
     * ALEXA_DONE has the same value, 101, as PASSWORD_INPUT_REQUESTCODE.
     */
    public static int ALEXA_DONE = 101;
    public static int ALEXA_SIGNOUT = 102;

    /**
     * Message codes for the two outcomes of a wifi/battery refresh, written in hex: 0x1111 is 4369
     * and 0x1112 is 4370.
     */
    public static final int WIFI_BATTERY_STATUS_REFRESH_SUCCESS = 0x1111;
    public static final int WIFI_BATTERY_STATUS_REFRESH_FAIL = 0x1112;


    /**
     * BT
     *
     */
    public static String bt_open_req = "bt_open_req";
    /**
     * Names come in _req/_res pairs. bt_of_req and bt_close_req are separate names, each with its
     * own response.
     */
    public static String bt_open_res = "bt_open_res";
    public static String bt_of_req = "bt_of_req";
    public static String bt_of_res = "bt_of_res";
    public static String bt_paired_dev_req = "bt_paired_dev_req";
    public static String bt_paired_dev_res = "bt_paired_dev_res";
    public static String bt_current_connect_req = "bt_current_connect_req";
    public static String bt_current_connect_res = "bt_current_connect_res";
    public static String bt_disc_con_req = "bt_disc_con_req";
    public static String bt_disc_con_res = "bt_disc_con_res";
    public static String bt_del_paired_dev_req = "bt_del_paired_dev_req";
    public static String bt_del_paired_dev_res = "bt_del_paired_dev_res";
    public static String bt_search_req = "bt_search_req";
    public static String bt_search_res = "bt_search_res";
    public static String bt_stereo_conn_ctrl_req = "bt_stereo_conn_ctrl_req";
    public static String bt_stereo_conn_ctrl_res = "bt_stereo_conn_ctrl_res";
    public static String bt_close_req = "bt_close_req";
    public static String bt_close_res = "bt_close_res";

    /**
     * Builds a JSONCMD_ command with cmd send_country_code and the country code as metadata. The
     * SIM country ISO code is tried first; if it is blank after trimming, the device locale's
     * country is used instead. Both are uppercased, so a SIM reporting "us" gives "US".
     */
    public static String SET_COUNTRY_CODE( Context mContext ){
        JSONObject obj = new JSONObject();

        String simCountry = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

        simCountry = simCountry.toUpperCase();
        String countryCodeValue = simCountry;
        if(simCountry.toString().trim().equals("")){
            countryCodeValue = mContext.getResources().getConfiguration().locale.getCountry();
            countryCodeValue = countryCodeValue.toUpperCase();
        }


        try {
            obj.put("cmd","send_country_code");
            obj.put("metadata", countryCodeValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(obj.toString());
        return JSON_STR + obj.toString();
    }


    /**
     * cmd_id 124 is also used by SET_EN_TEMPO_REQUEST and SET_DUAL_LANGUAGE_FLAG_REQUEST, so the
     * cmd string, not the id, is what tells these requests apart.
     */
    public static String GET_TIMEZONE_REQUEST( ){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_timezone_request");
            obj.put("cmd_id",124);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }


    /**
     * Sends the phone's current local time, its zone ID as area, and a GMT offset text built by
     * DataUtils from the raw offset and the daylight flag. The time pattern stops at minutes, so
     * no seconds are sent.
     */
    public static String SET_TIMEZONE_REQUEST( ){
        final  TimeZone tz = TimeZone.getDefault();
        // Tell time zone whether currently in daylight time
        boolean inDaylightTime = tz.inDaylightTime(new Date());

        Date nowDate = new Date();
        // SimpleDateFormat uses the default time zone, so the time field is local time in the same
        // zone whose ID goes into area.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        JSONObject obj = new JSONObject();
        JSONObject subObj = new JSONObject();
        try {
            obj.put("cmd","set_timezone_request");
            obj.put("cmd_id",125);

            subObj.put("time",sf.format(new Date(nowDate.getTime())));
            subObj.put("area", tz.getID());
            subObj.put("GMT", DataUtils.createGmtOffsetString(true, true, inDaylightTime, tz.getRawOffset()));

            obj.put("metadata",subObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }


    /**
     * Plain-text command with both passwords inserted unchanged after fixed markers: ("a","b")
     * gives connpwd_modify_pwd1_a_pwd2_b. MODIFY_ADMIN_PWD builds the same shape with the manapwd
     * prefix.
     */
    public static String MODIFY_CONNECT_PWD(String pwd1, String pwd2) {
        return "connpwd_modify_pwd1_" + pwd1 + "_pwd2_" + pwd2;
    }

    public static String MODIFY_ADMIN_PWD(String pwd1, String pwd2) {
        return "manapwd_modify_pwd1_" + pwd1 + "_pwd2_" + pwd2;
    }

    /**
     * Splits an underscore-separated reply into eight fields in setter order: custom, hard, model,
     * soft, S, Z, PLB and PHB. It then parses the soft field as an int into softNum2, so a fourth
     * field of "30312" gives 30312. If there are fewer than eight fields or the soft field is not
     * numeric, the exception is caught and the partly filled object is returned, not null.
     */
    public static  RobotVersionInfo EXTRACT_VERSION_ROBOT(String versionInfo){

        RobotVersionInfo info = null;
        try{
            info = new RobotVersionInfo();
            String[] res=versionInfo.split("_");
            info.setCustomNum(res[0]);

            info.setHardNum(res[1]);
            info.setModelNum(res[2]);
            info.setSoftNum(res[3]);
            info.setSNum(res[4]);
            info.setZNum(res[5]);
            info.setPLBNum(res[6]);
            info.setPHBNum(res[7]);

            info.setSoftNum2( Integer.parseInt(info.getSoftNum().toString()));

        }catch (Exception e){
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Parses a '#'-separated reply of four fields: the need-update flag, the date, the version
     * number and the note. Any failure, such as fewer than four fields, sets the need-update flag
     * to "0" and keeps the fields already set, so callers can test that flag on its own.
     */
    public static  RobotUpdateMD EXTRACT_UPDATE_ROBOT(String updateInfo){

        RobotUpdateMD robotUpdate = new RobotUpdateMD();
        try{
            String[] res=updateInfo.split("#");
            robotUpdate.setNeedUpate(res[0]);
            robotUpdate.setDate(res[1]);
            robotUpdate.setVersionNumber(res[2]);
            robotUpdate.setVersionNote(res[3]);

        }catch (Exception e){
            robotUpdate.setNeedUpate("0");
        }

        return robotUpdate;
    }

    /**
     * Parses "wifi#batteryExists#battery#charging" into ints and booleans. Each flag field is true
     * only when it equals exactly 1. For example, "80#1#65#0" gives wifi 80, battery present,
     * level 65, not charging. On an error, the fields parsed so far are kept and the rest stay at
     * the model's defaults.
     */
    public static  RobotWiFiBatteryMD EXTRACT_WIFI_BATTERY_STATUS(String result){

        RobotWiFiBatteryMD wifiBattery = new RobotWiFiBatteryMD();
        try{
            String[] res=result.split("#");
            wifiBattery.setWiFi( Integer.parseInt(res[0]));
            wifiBattery.setBattery_exist( ( Integer.parseInt(res[1])==1?true:false));
            wifiBattery.setBattery( Integer.parseInt(res[2]));
            wifiBattery.setBattery_isCharge( ( Integer.parseInt(res[3])==1?true:false));
        }catch (Exception e){
            e.printStackTrace();
        }

        return wifiBattery;
    }

    /**
     * Returns switch_interaction_voice_ followed by the argument, so "2" gives
     * switch_interaction_voice_2.
     */
    public static String SET_SOUND_EFFECTS(String task_scene){

        System.out.println("switch_interaction_voice_" + task_scene);

        return "switch_interaction_voice_" + task_scene;
    }


    /**
     * Parses a '#'-separated status reply. Fields 0 and 1 are stored as version strings. Fields 2
     * and 3, plus 5 and 6 when present, are numbers each divided by 1024 twice and rounded to one
     * decimal. On any parse failure, the object is returned with whatever was set before the
     * failure.
     */
    public static  RobotInfo EXTRACT_ROBOT_INFOR(String result){

        RobotInfo robotInfo = null;
        try{
            robotInfo = new RobotInfo();
            String[] res=result.split("#");
            robotInfo.setHardVersion(res[0]);
            robotInfo.setSoftVersion(res[1]);

            // Math.round returns an int, and multiplying by 1.0f makes the division by 10 a float
            // division. Trace: 1572864 /1024/1024 = 1.5, times 10 = 15.0, rounds to 15, then gives
            // 1.5. Likewise 1600000 gives 1.5258…, then 15.258…, then 15, then 1.5.
            robotInfo.setSystem_total(   ( Math.round( ( Float.parseFloat(res[2])/1024/1024)*10)*1.0f)/10);
            robotInfo.setSystem_left(   ( Math.round( ( Float.parseFloat(res[3])/1024/1024)*10)*1.0f)/10);

            // The SD card values need indexes 5 and 6, and index 4 is never read. With six fields
            // or fewer, both are set to 0.
            if(res.length > 6){
                robotInfo.setSdCard_total( ( Math.round( ( Float.parseFloat(res[5])/1024/1024)*10)*1.0f)/10);
                robotInfo.setSdCard_left( ( Math.round( ( Float.parseFloat(res[6])/1024/1024)*10)*1.0f)/10);
            }else{

                robotInfo.setSdCard_total( 0.0f );
                robotInfo.setSdCard_left( 0.0f);
            }


        }catch (Exception e){
            e.printStackTrace();
        }

        return robotInfo;
    }


    /**
     * GET_CONNECTED_SSID, GET_SCAN_SSID and SET_WIFI_SSID all use cmd_id 126; only the cmd string
     * differs.
     */
    public static String GET_CONNECTED_SSID(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_connected_ssid");
            obj.put("cmd_id",126);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }


    public static String GET_SCAN_SSID(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_scan_ssid");
            obj.put("cmd_id",126);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * The ssid and password go inside a metadata object, not at the top level of the command.
     */
    public static String SET_WIFI_SSID(String ssid, String pwd){
        JSONObject obj = new JSONObject();
        JSONObject subObj = new JSONObject();

        try {
            obj.put("cmd","set_wifi_ssid");
            obj.put("cmd_id",126);
            subObj.put("ssid",ssid);
            subObj.put("pwd", pwd);

            obj.put("metadata",subObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * Reads metadata.list, an array of objects with ssid and quality strings, into models in array
     * order. It never returns null: invalid JSON gives an empty list, and a bad entry stops the
     * loop while keeping the earlier entries.
     */
    public static  List<RobotAvaibleWifiMD> EXTRACT_ROBOT_WIFI_SCANLIST(String result){

        List<RobotAvaibleWifiMD> robotWifi = new ArrayList<>();

        RobotAvaibleWifiMD robotWifiMD = null;
        try{
            JSONObject obj = new JSONObject(result);
            JSONObject subObj = obj.getJSONObject("metadata");
            JSONArray subArray = subObj.getJSONArray("list");
            for(int i=0;i<subArray.length();i++){
                String ssid = subArray.getJSONObject(i).getString("ssid");
                String quality = subArray.getJSONObject(i).getString("quality");
                robotWifiMD = new RobotAvaibleWifiMD(ssid,quality);
                robotWifi.add(robotWifiMD);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return robotWifi;
    }

    /**
     * Reads a single ssid/quality pair from metadata. Unlike the scan-list parser, this returns
     * null when the JSON or either key is missing.
     */
    public static  RobotAvaibleWifiMD EXTRACT_ROBOT_WIFI(String result){

        RobotAvaibleWifiMD robotWifiMD = null;
        try{
            JSONObject obj = new JSONObject(result);
            JSONObject subObj = obj.getJSONObject("metadata");
            String ssid = subObj.getString("ssid");
            String quality = subObj.getString("quality");
            robotWifiMD = new RobotAvaibleWifiMD(ssid,quality);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return robotWifiMD;
    }

    public static String GET_IPC_VOICE_HINT_REQUEST(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_ipcamra_voice_hint_request");
            obj.put("cmd_id",129);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * Starts as ON and changes only once metadata.onoff has been read. SWITCH.fromSwitchStatus
     * returns null for anything other than exactly "on" or "off", so callers can receive null as
     * well as the two constants.
     */
    public static SWITCH EXTRACT_GET_IPC_VOICE_HINT_RESPONSE(String result){
        SWITCH isOn = SWITCH.ON;
        try{
            JSONObject obj = new JSONObject(result);
            JSONObject subObj = obj.getJSONObject("metadata");
            String onoff = subObj.getString("onoff");
            isOn = SWITCH.fromSwitchStatus(onoff);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return isOn;
    }

    /**
     * Same pattern as the voice-hint parser, but it reads metadata.night and keeps OFF when the
     * JSON cannot be read.
     */
    public static SWITCH EXTRACT_NIGHT_MODE_RESPONSE(String result){
        SWITCH isOn = SWITCH.OFF;
        try{
            JSONObject obj = new JSONObject(result);
            JSONObject subObj = obj.getJSONObject("metadata");
            String onoff = subObj.getString("night");
            isOn = SWITCH.fromSwitchStatus(onoff);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return isOn;
    }

    /**
     * The set command uses cmd_id 127 and the get command uses 129. The value is the SWITCH name,
     * "on" or "off", placed in metadata.onoff.
     */
    public static String SET_IPC_VOICE_HINT_REQUEST(SWITCH onoff){
        JSONObject obj = new JSONObject();
        JSONObject subObj = new JSONObject();
        try {
            obj.put("cmd","set_ipcamra_voice_hint_request");
            obj.put("cmd_id",127);

            subObj.put("onoff",onoff.getName());
            obj.put("metadata",subObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    public static String GET_NIGTH_MODE_REQUEST(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_night_mode_request");
            obj.put("cmd_id",133);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * Set uses cmd_id 131 and GET_NIGTH_MODE_REQUEST uses 133. The state goes under
     * metadata.night, the key that EXTRACT_NIGHT_MODE_RESPONSE reads.
     */
    public static String SET_NIGHT_MODE_REQUEST(SWITCH onoff){
        JSONObject obj = new JSONObject();
        JSONObject subObj = new JSONObject();
        try {
            obj.put("cmd","set_night_mode_request");
            obj.put("cmd_id",131);

            subObj.put("night",onoff.getName());
            obj.put("metadata",subObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * The motor name goes at the top level, not in metadata; MOTOR.EYEBALL sends "eyeball_v".
     */
    public static String GET_MOTOR_POSITION( MOTOR motor){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_motor_position");
            obj.put("cmd_id",101);
            obj.put("motor", motor.getName());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    public static String GET_NIGHT_MODE_TIME_REQUEST(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_night_mode_time_request");
            obj.put("cmd_id",137);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON_STR + obj.toString();
    }

    /**
     * Splits each "HH:mm" argument at ':' and sends the four parts as strings, so leading zeros
     * survive: ("22:30","06:00") gives shh 22, smm 30, ehh 06, emm 00. The split runs outside the
     * try, so an argument without ':' throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static String SET_NIGHT_MODE_TIME_REQUEST(String begin, String end){
        JSONObject obj = new JSONObject();
        JSONObject subObj = new JSONObject();

        String[] beginArray = begin.split(":");
        String[] endArray = end.split(":");

        String shh = beginArray[0];
        String smm = beginArray[1];
        String ehh = endArray[0];
        String emm = endArray[1];
        try {
            obj.put("cmd","set_night_mode_time_request");
            obj.put("cmd_id",135);

            subObj.put("shh",shh);
            subObj.put("smm", smm);

            subObj.put("ehh",ehh);
            subObj.put("emm", emm);
            obj.put("metadata",subObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON_STR + obj.toString();
    }

    /**
     * Does the reverse of SET_NIGHT_MODE_TIME_REQUEST by rejoining metadata shh/smm and ehh/emm
     * with ':' (22 and 30 give "22:30"). On a JSON error it returns the new, unset
     * NightViewTimeMD, never null.
     */
    public static NightViewTimeMD EXTRACT_NIGHT_MODE_TIME_RESPONSE(String result){
        NightViewTimeMD nightViewTimeMD = new NightViewTimeMD();

        try{
            JSONObject obj = new JSONObject(result);
            JSONObject subObj = obj.getJSONObject("metadata");

            String shh = subObj.getString("shh");
            String smm = subObj.getString("smm");
            String ehh = subObj.getString("ehh");
            String emm = subObj.getString("emm");

            nightViewTimeMD.setStartTime(shh+":"+smm);
            nightViewTimeMD.setEndTime(ehh+":"+emm);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return nightViewTimeMD;
    }


    /**
     * Starts the setup chain. It clears the stored version, so Global holds null until a reply is
     * parsed, shows the dialog if one is given, and queues the version query. The listener
     * dismisses the dialog on every reply. Only when the reply lacks "Error" does it parse the
     * version, start SyncTimeZone (which then sends the country code), and store the version in
     * Global.
     */
    public static void CheckRobotVersionInfo(final Context mContext, final HubbleAlertDialog mAlertDialog){

        Global.getInstance().setRobotVersionInfo(null);
        System.out.println("查询机器人版本信息");
        if(mAlertDialog != null){
            mAlertDialog.show();
        }

        PrivateUdpSend request = new PrivateUdpSend(
                Global.getInstance().getContext(),
                Constent.ROBOT_VERSION_INFO,
                new PrivateUdpSend.RequestListener() {

                    @Override
                    public void onComplete(PrivateUdpRecv recv) {

                        if(mAlertDialog != null){
                            mAlertDialog.dismiss();
                        }

                        if (!recv.getMsg().contains("Error")) {
                            RobotVersionInfo info = Constent.EXTRACT_VERSION_ROBOT(recv.getMsg().trim().toString());

                            // Time-zone sync runs before the null check, so it is sent whenever
                            // the reply lacks "Error", even if the version text did not fully
                            // parse.
                            Constent.SyncTimeZone(mContext);

                            if(info != null){
                                Global.getInstance().setRobotVersionInfo(info);

                                // The local device record is updated only when the model field
                                // contains "H" and softNum2 is nonzero. The record is keyed by the
                                // default camera id from DataUtils.
                                if(info.getModelNum().contains("H") && info.getSoftNum2() != 0) {
                                    DeviceHelper deviceHelper = new DeviceHelper(Global.getInstance().getContext());
                                    deviceHelper.UpdateVersion(DataUtils.get_DefaultCamStrcid(Global.getInstance().getContext()),
                                            info.getSoftNum2(), info.getModelNum());
                                }
                            }
                        }
                    }
                }
        );
        PrivateUdpQueue.getInstance().addRequest(request);

    }

    /**
     * Builds "newzone#<zone id>#<GMT offset text>" and queues it. The same string results whether
     * or not the software number parses as a float. info must be non-null, because only
     * NumberFormatException is caught.
     */
    private static void sendTimeZone(final Context mContext, RobotVersionInfo info){

        String timeZone = null;

        final  TimeZone tz = TimeZone.getDefault();
        // Tell time zone whether currently in daylight time
        boolean inDaylightTime = tz.inDaylightTime(new Date());

        try{
            Float.parseFloat( info.getSoftNum().toString());
            timeZone = Constent.NEW_ZONE + tz.getID() + "#" + DataUtils.createGmtOffsetString(true, true, inDaylightTime, tz.getRawOffset());

        }catch ( NumberFormatException e){
            e.printStackTrace();
            timeZone = Constent.NEW_ZONE + tz.getID() + "#" + DataUtils.createGmtOffsetString(true, true, inDaylightTime, tz.getRawOffset());
        }


        System.out.println("发送时区:" + timeZone);

        PrivateUdpSend setTimeZoneRequest = new PrivateUdpSend(
                mContext,
                timeZone,
                new PrivateUdpSend.RequestListener() {

                    @Override
                    public void onComplete(PrivateUdpRecv recv) {
                        if (!recv.getMsg().contains("Error")) {

                        }
                    }
                }
        );
        PrivateUdpQueue.getInstance().addRequest(setTimeZoneRequest);
    }

    /**
     * Sends SET_TIMEZONE_REQUEST, then sends the country code only after a reply without "Error".
     * If the time-zone request reports an error, the country code never goes out.
     */
    public static void SyncTimeZone(final Context mContext){

        PrivateUdpSend setTimeZoneRequest = new PrivateUdpSend(
                mContext,
                Constent.SET_TIMEZONE_REQUEST(),
                new PrivateUdpSend.RequestListener() {

                    @Override
                    public void onComplete(PrivateUdpRecv recv) {
                        if (!recv.getMsg().contains("Error")) {

                            Constent.sendCountryCode(mContext);
                        }
                    }
                }
        );
        PrivateUdpQueue.getInstance().addRequest(setTimeZoneRequest);
    }

    /**
     * Queues the country-code command. The reply is checked for "Error", but nothing else is done
     * with it.
     */
    public static void sendCountryCode(final Context mContext){
        System.out.println("设置国家码");
        PrivateUdpSend setTimeZoneRequest = new PrivateUdpSend(
                mContext,
                Constent.SET_COUNTRY_CODE(mContext),
                new PrivateUdpSend.RequestListener() {

                    @Override
                    public void onComplete(PrivateUdpRecv recv) {
                        if (!recv.getMsg().contains("Error")) {

                        }
                    }
                }
        );
        PrivateUdpQueue.getInstance().addRequest(setTimeZoneRequest);
    }

    /**
     * Uses the asr_ prefix and a data object (not metadata) that holds the uuid and, under the key
     * direction, the timestamp argument.
     */
    public static String GET_CHAT_HISTORY(String uuid, String timestamp) {

        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("cmd", "chat_history_refresh");
            jsonRequest.put("cmd_id", 123);

            JSONObject jsonData = new JSONObject();
            jsonData.put("uuid", uuid);
            jsonData.put("direction", timestamp);
            jsonRequest.put("data", jsonData);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ASR_STR + jsonRequest.toString();
    }

    /**
     * Reads the data array into ChatHistoryMD objects, then sorts them by id compared as integers
     * in ascending order, so ids "12" and "3" end up as 3 then 12, not in string order. A JSON
     * error keeps the entries read so far. An id that is not an integer throws
     * NumberFormatException out of the sort.
     */
    public static List<ChatHistoryMD> EXTRACT_GET_CHAT_HISTORY(String result){

        List<ChatHistoryMD> mData = new ArrayList<>();

        try{
            JSONObject object = new JSONObject(result);
            JSONArray array = object.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                ChatHistoryMD history = new ChatHistoryMD();
                String id = obj.getString("id");
                history.setId(id);

                String uuid = obj.getString("uuid");
                history.setUuid(uuid);

                String time = obj.getString("time");
                history.setTime(time);

                String input = obj.getString("input");
                history.setInput(input);

                String output = obj.getString("output");
                history.setOutput(output);

                mData.add(history);
            }

        }catch (JSONException  e){
            e.printStackTrace();
        }

        Collections.sort(mData, new Comparator<ChatHistoryMD>() {
            @Override
            public int compare(ChatHistoryMD lhs, ChatHistoryMD rhs) {
                int lhsValue = Integer.parseInt( lhs.getId().toString());
                int rhsValue = Integer.parseInt( rhs.getId().toString());
                return lhsValue > rhsValue ? 1:-1;
            }
        });

        return mData;
    }

    // 设置对话语速指令 {"cmd":"set_en_tempo_request","cmd_id":124,"tempo":"100"}
    public static String SET_EN_TEMPO_REQUEST(String tempo) {
        // tempo is sent as a string at the top level, which is also where
        // EXTRCT_GET_EN_TEMPO_REQUEST reads it from the reply.
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","set_en_tempo_request");
            obj.put("cmd_id",124);
            obj.put("tempo", tempo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    public static String GET_EN_TEMPO_REQUEST(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_en_tempo_request");
            obj.put("cmd_id",125);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON_STR + obj.toString();
    }



    /**
     * Returns -1 when the JSON cannot be read or tempo is missing. tempo is read as a string and
     * then parsed, so "100" gives 100. A non-numeric string throws NumberFormatException, which is
     * not caught here.
     */
    public static int EXTRCT_GET_EN_TEMPO_REQUEST(String result){
        int tempo = -1;
        try{
            JSONObject obj = new JSONObject(result);

            String temp = obj.getString("tempo");

            tempo = Integer.parseInt(temp);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return tempo;
    }

    public static String GET_ACAPELA_FLAG_REQUEST(){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_acapela_flag");
            obj.put("cmd_id",123);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    // {"cmd":"get_acapela_flag","cmd_id":123,"metadata":{"status":1}}
    public static int EXTRCT_GET_ACAPELA_FLAG_REQUEST(String result){
        // Returns 0 both by default and on a JSON error, so a read failure looks the same as a
        // status of 0.
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            JSONObject subObj = obj.getJSONObject("metadata");

            status = subObj.getInt("status");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;
    }

    //Mute
    public static String GET_MUTE_REQUEST(){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_mute_req");
            obj.put("cmd_id",123);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * Reads status at the top level, unlike SET_MUTE_RESPONSE, which reads result. Returns 0 on a
     * JSON error.
     */
    public static int GET_MUTE_RESPONSE(String result){
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            status = obj.getInt("status");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;

    }

    public static String SET_MUTE_REQUEST(int status){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","set_mute_req");
            obj.put("cmd_id",123);
            // status is sent as a JSON number, not a string.
            obj.put("status", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    public static int SET_MUTE_RESPONSE(String result){
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            status = obj.getInt("result");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;

    }

    //vox
    public static String SET_VOX_REQUEST(int status){
        // The parameter named status is sent under the key value.
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","set_vox_req");
            obj.put("cmd_id",123);
            obj.put("value", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    public static int SET_VOX_RESPONSE(String result){
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            status = obj.getInt("result");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;

    }

    //获取vox
    public static String GET_VOX_REQUEST(){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_vox_req");
            obj.put("cmd_id",123);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * Both vox reply parsers read result at the top level and default to 0.
     */
    public static int GET_VOX_RESPONSE(String result){
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            status = obj.getInt("result");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;

    }

    //ASR中英文
    public static String GET_ASR_TYPE_QUEST(){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_asr_type");
            obj.put("cmd_id",123);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ASR_STR + obj.toString();
    }

    /**
     * Returns a raw map keyed by the Integer constants TYPE_CN (1) and TYPE_EN (2), holding
     * data.cn and data.en. These are the keys SET_ASR_TYPE_QUEST reads, so the map can be edited
     * and passed straight back to it. On a JSON error, the map may be empty or hold only the cn
     * entry.
     */
    public static Map GET_ASR_TYPE_RESPONSE(String result){
        Map map = new HashMap();
        try{
            JSONObject obj = new JSONObject(result);

            JSONObject subObj = obj.getJSONObject("data");


            map.put( TYPE_CN, subObj.getString("cn"));
            map.put( TYPE_EN, subObj.getString("en"));

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return map;

    }


    /**
     * A missing key gives null from the map, and JSONObject.put with a null value removes the key
     * instead of adding it, so that language is left out of data.
     */
    public static String SET_ASR_TYPE_QUEST(Map<Integer, String> matchResult){

        JSONObject obj = new JSONObject();
        JSONObject subObj = new JSONObject();
        try {
            obj.put("cmd","set_asr_type");
            obj.put("cmd_id",123);

            subObj.put("cn",matchResult.get(TYPE_CN));
            subObj.put("en", matchResult.get(TYPE_EN));

            obj.put("data", subObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ASR_STR + obj.toString();
    }

    /**
     * Gives 1 only when return is exactly "ok"; any other value, or a JSON error, gives 0.
     */
    public static int SET_ASR_TYPE_RESPONSE(String result){
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            if(obj.getString("return").equals("ok") ){
                status = 1;
            }else{
                status = 0;
            }

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;
    }

    //设置双语flag
    public static String SET_DUAL_LANGUAGE_FLAG_REQUEST(int flag){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd", "set_dual_language_flag");
            obj.put("cmd_id", 124);
            // The flag is sent as a string (1 becomes "1"), matching
            // GET_DUAL_LANGUAGE_FLAG_RESPONSE, which reads dual as a string and parses it.
            obj.put("dual", ""+flag);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }


    //获取双语flag
    //{"cmd":"get_dual_language_flag","cmd_id":125}
    public static String GET_DUAL_LANGUAGE_FLAG_REQUEST(){

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_dual_language_flag");
            obj.put("cmd_id",125);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    /**
     * Reads the top-level dual as a string, whereas SET_DUAL_LANGUAGE_FLAG_RESPONSE reads
     * metadata.status. A non-numeric dual throws NumberFormatException, which is not caught.
     */
    public static int GET_DUAL_LANGUAGE_FLAG_RESPONSE(String result){
        int flag = 0;
        try{
            JSONObject obj = new JSONObject(result);

            String dual = obj.getString("dual");
            flag = Integer.parseInt( dual);

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return flag;

    }

    public static int SET_DUAL_LANGUAGE_FLAG_RESPONSE(String result){

        int flag = 0;
        try{
            JSONObject obj = new JSONObject(result);

            JSONObject subObj = obj.getJSONObject("metadata");

            flag = subObj.getInt("status");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return flag;
    }

    public static String GET_ALEXA_STATUS_REQUEST(){
        // {"cmd":"inquire","cmd_id":101,"payload":{"key":"status","value":""}}
        JSONObject obj = new JSONObject();
        JSONObject obj2 = new JSONObject();
        try {
            obj.put("cmd","inquire");
            obj.put("cmd_id",101);

            // Asks for the status key with an empty value under payload; the answer comes back in
            // payload.value.
            obj2.put("key","status");
            obj2.put("value","");

            obj.put("payload",obj2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ALEXA_STR + obj.toString();
    }

    //{"cmd":"inquire","message_id":"abcdef","payload":{"key":"status","value":"logout"}}
    //{"cmd":"inquire","message_id":"abcdef","payload":{"key":"status","value":"login"}}
    public static int GET_ALEXA_STATUS_RESPONSE(String result){
        // Gives 1 only for the value "login"; "logout", any other value, or a JSON error gives 0.
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);

            JSONObject subObj = obj.getJSONObject("payload");

            String value = subObj.getString("value");
            if(value.equals("login")){
                status = 1;
            }else{
                status = 0;
            }

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;
    }

    public static String GET_VIDEO_RECORDING_STATUS_REQUEST(){
        // {"cmd":"vdrd_get_status_request","cmd_id":123}
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd", "vdrd_get_status_request");
            obj.put("cmd_id", 123);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other JSON builders here, this one returns the bare JSON with no channel
        // prefix.
        return obj.toString();
    }

    public static int GET_VIDEO_RECORDING_STATUS_RESPONSE(String result){
        int status = 0;
        try{
            JSONObject obj = new JSONObject(result);
            status = obj.getInt("status");
        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;
    }

    public static String GET_ALEXA_VERSION_REQUEST(){
        // {"cmd":"get_alexa_firmware_version_request","cmd_id":123}

        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd","get_alexa_firmware_version_request");
            obj.put("cmd_id",123);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSON_STR + obj.toString();
    }

    // {"cmd":"get_alexa_firmware_version_request","cmd_id":123,"hardware":"1.0","msg":"success","software":"0.6.1565"}
    public static Map<String, String> GET_ALEXA_VERSION_RESPONSE(String result){
        // Values are stored as the Object returned by obj.get, through a raw Map, so a number in
        // the reply is stored as a number. If software is missing the map comes back empty; if
        // only hardware is missing, it holds software alone.
        Map map = null;
        try{
            map = new HashMap<>();
            JSONObject obj = new JSONObject(result);

            map.put("software", obj.get("software"));
            map.put("hardware", obj.get("hardware"));

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return map;
    }


    public static String GET_ALEXA_LANGUAGE_REQUEST(){
        // {"cmd":"inquire","cmd_id":123,"payload":{"key":"locale","value":""}}
        JSONObject obj = new JSONObject();

        try {
            obj.put("cmd","inquire");
            obj.put("cmd_id",123);

            JSONObject subObj = new JSONObject();
            subObj.put("key","locale");
            subObj.put("value", "");

            obj.put("payload",subObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ALEXA_STR + obj.toString();
    }

    public static String GET_ALEXA_LANGUAGE_RESPONSE(String result){
        // Falls back to "en-US" when payload.value cannot be read.
        String status = "en-US";
        try{
            JSONObject obj = new JSONObject(result);

            JSONObject subObj = obj.getJSONObject("payload");

            status = subObj.getString("value");

        }catch ( JSONException e){
            e.printStackTrace();
        }
        return status;
    }


    // {"cmd":"settings","cmd_id":123,"payload":{"key":"locale","value":"ka-GE"}}
    public static String SET_ALEXA_LANGUAGE_REQUEST(String lan){

        JSONObject obj = new JSONObject();

        try {
            obj.put("cmd","settings");
            obj.put("cmd_id",123);

            JSONObject subObj = new JSONObject();
            subObj.put("key","locale");
            subObj.put("value", lan);

            obj.put("payload",subObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ALEXA_STR + obj.toString();
    }

    /**
     * Maps an integer software version to its limit string. Only 30309, 30310, 30311 and 30312
     * have their own entries; 30313, like any other number, gets ALEXA_LIMIT_NONE. For example,
     * 30311 returns ALEXA_LIMIT_030311.
     */
    public static String ALEXA_LIMIT_DATA( int version){
        String limitString = ALEXA_LIMIT_NONE;

        if(version == Constent.ROBOT_VERSION_030309){
            limitString = Constent.ALEXA_LIMIT_030309;
        }else if(version == Constent.ROBOT_VERSION_030310){
            limitString = Constent.ALEXA_LIMIT_030310;
        }else if(version == Constent.ROBOT_VERSION_030311){
            limitString = Constent.ALEXA_LIMIT_030311;
        }else if(version == Constent.ROBOT_VERSION_030312){
            limitString = Constent.ALEXA_LIMIT_030312;
        }

        return limitString;
    }

    /**
     * The wire names are lowercase "on" and "off". fromSwitchStatus compares case-sensitively, so
     * "ON" returns null.
     */
    public enum SWITCH{
        ON("on"),
        OFF("off");

        private String name;

        SWITCH(String name){
            this.name = name;
        }

        public String getName(){
            return name;
        }

        public static SWITCH fromSwitchStatus(String status){
            for (SWITCH t : SWITCH.values()) {
                if(t.getName().equals(status))
                    return t;
            }
            return null;
        }
    }


    /**
     * getName gives the string that GET_MOTOR_POSITION sends, for example "heard" for HEAD. The
     * fromSwitchStatus here looks up SWITCH values and returns a SWITCH, the same as
     * SWITCH.fromSwitchStatus.
     */
    public enum MOTOR{
        EYEBALL("eyeball_v"),
        HEAD("heard");

        private String name;

        MOTOR(String name){
            this.name = name;
        }

        public String getName(){
            return name;
        }

        public static SWITCH fromSwitchStatus(String status){
            for (SWITCH t : SWITCH.values()) {
                if(t.getName().equals(status))
                    return t;
            }
            return null;
        }
    }
}
