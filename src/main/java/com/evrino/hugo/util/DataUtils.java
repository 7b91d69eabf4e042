/*
 * Static helpers that keep app settings in one private SharedPreferences file: first-launch flags,
 * the saved login, daily update-check timestamps, stored screen position and display options,
 * video preferences, and a list of camera records kept as a JSON array string under a key chosen
 * by the caller. Camera records go in as maps and are written as JSON objects. They come back as
 * maps whose values are all strings. Reads keep only records with a 16-character strcid, so any
 * rewrite through add_CamInfo or update_CamInfo drops other records. The setters finish with
 * commit(), which writes before returning, while getEditer leaves committing to its caller.
 * toByteArray and createGmtOffsetString do not touch the preferences at all.
 */
package com.evrino.hugo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.evrino.hugo.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * Returns true only on the first call after the app's data is created or cleared. The flag is
     * read with a default of true and then flipped to false, so a caller that must act on first
     * launch gets exactly one chance.
     */
    public static boolean isFirstStart(Context context) {
        // Every method here shares the one "Cam_Info" file, so keys must not collide across
        // features.
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        boolean first = sp.getBoolean("isFirst", true);

        if (first) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isFirst", false);
            // commit() writes synchronously, so any later call reads false even if the process
            // ends right after this one.
            editor.commit();
        }
        return first;
    }

    /**
     * Same read-then-clear pattern as isFirstStart but under its own key, so it reports true once,
     * independently of the general first-launch flag.
     */
    public static boolean isFirstStartVersion5(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        boolean first = sp.getBoolean("DataBaseVersion5", true);

        if (first) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("DataBaseVersion5", false);
            editor.commit();
        }
        return first;
    }

    /**
     * Rebuilds the saved login from the JSON string stored under "user" and also pushes the three
     * fields into the Global singleton. Returns null when nothing is saved or when any of
     * username, password or email is absent, because getString throws for a missing key. In that
     * case Global is left untouched, since its setters run only after all three reads succeed.
     */
    public static Map<String, String> getDefaultUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        String userstring = sp.getString("user", null);
        Map<String, String> map = null;
        if (userstring != null) {
            map = new HashMap<String, String>();
            JSONObject ob = null;
            try {
                ob = new JSONObject(userstring);

                map.put("username", ob.getString("username"));
                map.put("password", ob.getString("password"));
                map.put("email", ob.getString("email"));

                Global.getInstance().setUsername(map.get("username"));
                Global.getInstance().setPassword(map.get("password"));
                Global.getInstance().setEmail(map.get("email"));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
        return map;
    }

    /**
     * Saves the three fields as one JSON string under "user" and mirrors them into Global.
     * org.json drops a key whose value is null, so a map lacking any field is saved without it,
     * and getDefaultUser will then return null.
     */
    public static void setDefaultUser(Context context,
                                      Map<String, String> user) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        JSONObject ob = new JSONObject();
        try {
            ob.put("username", user.get("username"));
            ob.put("password", user.get("password"));
            ob.put("email", user.get("email"));

            Global.getInstance().setUsername(user.get("username"));
            Global.getInstance().setPassword(user.get("password"));
            Global.getInstance().setEmail(user.get("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("user", ob.toString());
        editor.commit();
    }

    /**
     * Removes only the stored login; nothing here resets the values already placed in Global.
     */
    public static void clearDefaultUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("user");
        editor.commit();
    }

    /**
     * True when more than 24 hours (86,400,000 ms) have passed since the time stored by
     * setCheckRobotUpdateTime. With nothing stored, the default 0 makes it true. If the clock was
     * set back before the stored time, the difference is negative and the result stays false until
     * real time passes it. The key must stay spelled exactly as in setCheckRobotUpdateTime.
     */
    public static boolean needCheckRotBootUpdate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        Date date = new Date();

        long checktime = sp.getLong("LastCheckRotbootUpdate", 0);
        boolean needCheck = date.getTime() - checktime > 24 * 60 * 60 * 1000;

        return needCheck;
    }

    /**
     * Same 24-hour rule as needCheckRotBootUpdate, measured against the timestamp written by
     * setCheckAppUpdateTime.
     */
    public static boolean needCheckAPPUpdate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);

        Date date = new Date();
        long checktime = sp.getLong("LastCheckAPPUpdate", 0);
        boolean needCheck = date.getTime() - checktime > 24 * 60 * 60 * 1000;

        return needCheck;
    }

    public static boolean needCheckAlexa(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);

        // Defaults to true until setCheckAlexa stores a value.
        return sp.getBoolean("NeedCheckAlexa", true);
    }

    public static void setCheckAlexa(Context context, boolean needCheckAlexa) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("NeedCheckAlexa", needCheckAlexa);
        editor.commit();
    }

    /**
     * Records the current time as the last app-update check. Calling it after a check keeps
     * needCheckAPPUpdate false for the next 24 hours.
     */
    public static void setCheckAppUpdateTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        Date date = new Date();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("LastCheckAPPUpdate", date.getTime());
        editor.commit();
    }

    public static void setCheckRobotUpdateTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        Date date = new Date();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("LastCheckRotbootUpdate", date.getTime());
        editor.commit();
    }

    /**
     * Writes a camera list as a JSON array under AppKey. With force false, the list argument is
     * ignored: the stored records are reloaded through getAll_CamInfo, which keeps only
     * 16-character strcid entries, and map is appended. With force true, the given list is written
     * exactly as passed and map is unused; update_CamInfo saves its edited list this way.
     */
    public static void add_CamInfo(Context context, String AppKey, List<Map<String, Object>> list, Map<String, Object> map, boolean force) {

        if (force == false) {
            list = getAll_CamInfo(context, AppKey);
            list.add(map);
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> record = list.get(i);
            Iterator<Map.Entry<String, Object>> it = record.entrySet().iterator();
            JSONObject inner = new JSONObject();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                try {
                    // An entry JSON cannot hold, such as a NaN or infinite double, is skipped, so
                    // the rest of the record is still saved.
                    inner.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                }
            }
            jsonArray.put(inner);
        }

        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(AppKey, jsonArray.toString());
        editor.commit();
    }

    /**
     * Stores the strcid of the default camera; needCheckAcapela and setCheckAcapela build their
     * keys from this value.
     */
    public static void add_DefaultCamStrcid(Context context, String strcid) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("DefaultCamStrcid", strcid);
        editor.commit();
    }

    public synchronized static String get_DefaultCamStrcid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        // An empty string comes back when no default camera has been stored.
        String data = sp.getString("DefaultCamStrcid", "");
        return data;
    }

    public static void clear_DefaultCamStrcid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("DefaultCamStrcid");
        editor.commit();
    }

    /**
     * Parses the JSON array under AppKey back into maps. Every value is read with getString, so
     * numbers and booleans written by add_CamInfo come back as strings. A missing key yields an
     * empty string, which JSONArray rejects, so the result is an empty list. A parse error
     * part-way returns the records collected before it.
     */
    public static List<Map<String, Object>> getAll_CamInfo(Context context, String AppKey) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        String data = sp.getString(AppKey, "");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject record = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                JSONArray jArray = record.names();
                if (jArray != null) {
                    for (int j = 0; j < jArray.length(); j++) {
                        JSONArray inner = record.names();
                        String key = inner.getString(j);
                        String value = record.getString(key);
                        map.put(key, value);
                    }
                }

                // 只保留16位strcid的记录
                if (map.get("strcid").toString().length() == 16) {
                    list.add(map);
                }

            }

        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Reads one record by its raw position in the stored array, without the strcid-length filter
     * of getAll_CamInfo. An index taken from that filtered list can therefore point at a different
     * record here. An index out of range makes getJSONObject throw before map is created, so the
     * result is null; a record with no fields gives an empty map.
     */
    public static Map<String, Object> get_CamInfo(Context context, String AppKey, int Id) {
        Map<String, Object> map = null;
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        String data = sp.getString(AppKey, "");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(data);
            JSONObject record = jsonArray.getJSONObject(Id);

            map = new HashMap<String, Object>();
            JSONArray jArray = record.names();
            if (jArray != null) {
                for (int j = 0; j < jArray.length(); j++) {
                    JSONArray inner = record.names();
                    String key = inner.getString(j);
                    String value = record.getString(key);
                    map.put(key, value);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * For callers that read or edit keys directly; an editor from getEditer still has to be
     * committed by the caller.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PERFERENCE_NAME,Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditer(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static float getFloatX(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // 0f when no X value has been stored.
        return sp.getFloat(PREF_KEY_FLOAT_X, 0f);
    }

    public static void setFloatX(Context context,float x) {
        SharedPreferences.Editor editer = getEditer(context);
        editer.putFloat(PREF_KEY_FLOAT_X, x);
        editer.commit();
    }

    public static float getFloatY(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getFloat(PREF_KEY_FLOAT_Y,0f);
    }

    public static void setFloatY(Context context,float y) {
        SharedPreferences.Editor editer = getEditer(context);
        editer.putFloat(PREF_KEY_FLOAT_Y, y);
        editer.commit();
    }

    public static boolean onlyDisplayOnHome(Context context) {
        // Defaults to true when nothing is stored, while isDisplayRight defaults to false.
        return getSharedPreferences(context).getBoolean(PREF_KEY_DISPLAY_ON_HOME, true);
    }

    public static void setDisplayOnHome(Context context,boolean isOnlyHome) {
        SharedPreferences.Editor editer = getEditer(context);
        editer.putBoolean(PREF_KEY_DISPLAY_ON_HOME, isOnlyHome);
        editer.commit();
    }

    public static boolean isDisplayRight(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_IS_RIGHT, false);
    }

    public static void setDisplayRight(Context context,boolean isRight) {
        SharedPreferences.Editor editer = getEditer(context);
        editer.putBoolean(PREF_KEY_IS_RIGHT, isRight);
        editer.commit();
    }

    /**
     * Deletes the record at raw index id and rewrites the array. JSONArray.remove needs API level
     * 19, which is why the NewApi lint check is suppressed. The index counts all stored records,
     * not positions in the filtered list from getAll_CamInfo.
     */
    @SuppressLint("NewApi")
    public static void remove_CamInfo(Context context, String AppKey, int id) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        String data = sp.getString(AppKey, "");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(data);
            jsonArray.remove(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(AppKey, jsonArray.toString());
        editor.commit();
    }

    /**
     * Serializes obj with Java object serialization and returns the bytes. Returns null when
     * writing fails, for example with NotSerializableException when obj or an object it references
     * is not Serializable.
     */
    public static byte[] toByteArray(Object obj) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // ObjectOutputStream buffers block data, so it is flushed into bos before the bytes
            // are taken; otherwise the array could be incomplete.
            oos.flush();
            bytes = bos.toByteArray();
            oos.close();
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bytes;
    }

    private String getFileSize(int size) {
        int i = 0;

        // 每除以1024进一个单位，返回缩小后的数值
        while (size / 1024 != 0) {
            size = size / 1024;
            i++;
        }
        String filesize = null;

        switch (i) {
            case 0:
                filesize = size + "B";
                break;
            case 1:
                filesize = size + "K";
                break;
            case 2:
                filesize = size + "M";
                break;
            case 3:
                filesize = size + "G";
                break;
            case 4:
                filesize = size + "T";
                break;
        }
        return filesize;
    }

    public static String get_DefaultBackground(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Falls back to a fixed default file name when add_DefaultBackground has never been
        // called.
        String data = sp.getString("Cam_Background", "bg_mo_01.jpg");

        return data;
    }

    public static void add_DefaultBackground(Context context, String background) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Cam_Background", background);
        editor.commit();
    }

    /**
     * 设置缺省分辨率
     *
     * @param context 上下文
     */
    public static void setDefaultVideoResolution(Context context, int resolution) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Stored as an int; getDefaultVideoResolution returns 0 when nothing has been set.
        editor.putInt(PREF_KEY_VIDEO_RESOLUTION, resolution);
        editor.commit();
    }

    /**
     * 获取缺省分辨率
     *
     * @param context 上下文
     */
    public static int getDefaultVideoResolution(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt(PREF_KEY_VIDEO_RESOLUTION, 0);
    }

    /**
     * 当前设备是否需要检查Acapela
     *
     * @param context 上下文
     */
    public static int needCheckAcapela(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);

        // The flag is keyed by the current default camera's strcid, so each camera keeps its own
        // flag. The default 1 means not yet checked, and setCheckAcapela stores 0. Changing the
        // default camera changes which flag is read.
        return sp.getInt("ACAPELA_" + get_DefaultCamStrcid(context), 1);
    }

    /**
     * 标记当前设备已检查Acapela
     *
     * @param context 上下文
     */
    public static void setCheckAcapela(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("ACAPELA_" + get_DefaultCamStrcid(context), 0);

        editor.commit();
    }

    /**
     * Replaces every stored record whose strcid equals id with data, then saves with force true so
     * the edited list is written as given. The replaced record moves to the end of the array,
     * which shifts the raw indices used by get_CamInfo and remove_CamInfo. Stored values are
     * strings, so id must be the strcid string itself.
     */
    public static void update_CamInfo(Context context, String AppKey, String id, Map<String, Object> data) {
        List<Map<String, Object>> list = getAll_CamInfo(context, AppKey);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get("strcid").equals(id)) {
                // The i-- keeps the loop on the same position after remove shifts the next element
                // into it. For example, matches at positions 2 and 3 are both removed.
                list.remove(i--);
            }
        }

        list.add(data);
        add_CamInfo(context, AppKey, list, null, true);
    }

    /***
     * 设置画中画模式
     *
     * @param context 上下文
     * @param mode    模式
     */
    public static void setPictureInPictureMode(Context context, int mode) {
        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_KEY_VIDEO_PIC_MODE, mode);
        editor.commit();
    }

    /**
     * 获取当前画中画模式
     *
     * @param context 上下文
     * @return 模式，默认为0
     */
    public static int getPictureInPictureMode(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt(PREF_KEY_VIDEO_PIC_MODE, 0);
    }

    /**
     * VOX是否第一次使用
     * @param context 上下文
     */
    public static boolean isFirstStartVOX(Context context) {

        SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Same one-shot read-then-clear pattern as isFirstStart, under its own key.
        boolean first = sp.getBoolean(PREF_KEY_FIRST_VOX, true);

        if (first) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_KEY_FIRST_VOX, false);
            editor.commit();
        }
        return first;
    }

    /**
     * Builds an offset label from a zone offset in milliseconds. With dst true, one hour is added
     * first. For example, -18,000,000 ms with dst becomes -14,400,000 ms, which is -240 minutes,
     * sign '-', and with both flags set the result is "GMT-04:00". The sign is stripped before
     * splitting into hours and minutes so both parts print as positive numbers. Integer division
     * drops any seconds.
     */
    public static String createGmtOffsetString(boolean includeGmt,
                                               boolean includeMinuteSeparator, boolean dst, int offsetMillis) {
        if (dst)
            offsetMillis += 60 * 60 * 1000; // add 1 hour

        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        // Capacity 9 fits the longest result: "GMT", the sign, two hour digits, the separator and
        // two minute digits.
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);

        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads value with zeros up to count digits. A value that is already longer is appended
     * whole, so count 2 gives "05" for 5 and "123" for 123.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * Name of the preferences file; renaming it strands every value already saved under the old
     * name.
     */
    public static final String PERFERENCE_NAME = "Cam_Info";
    public static final String PREF_KEY_FLOAT_X = "float_x";
    public static final String PREF_KEY_FLOAT_Y = "float_y";
    public static final String PREF_KEY_DISPLAY_ON_HOME = "display_on_home";
    public static final String PREF_KEY_IS_RIGHT = "is_right";
    public static final String PREF_KEY_VIDEO_RESOLUTION = "video_resolution";
    public static final String PREF_KEY_VIDEO_PIC_MODE = "video_picture_mode";
    public static final String PREF_KEY_FIRST_VOX = "is_first_start_vox";

}
