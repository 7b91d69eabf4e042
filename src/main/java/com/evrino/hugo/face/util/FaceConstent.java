/*
 * Defines face-registration constants and the registration status enum, and converts between
 * FaceRegModul objects and the JSON command strings for taking photos, naming, registering,
 * removing and querying albums, and switching face detection. Request builders set a cmd name and
 * a fixed cmd_id of 123, put any payload under metadata, and return the JSON as text. Response
 * parsers read metadata and catch JSONException by printing the stack trace and returning what
 * they have so far: false, null, 0, or a partial list.
 */
package com.evrino.hugo.face.util;

import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.util.Constent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceConstent {
    /**
     * Number of photo slots per album; FaceRegModul uses slots 0 to MAX_SIZE-1.
     */
    public static final int MAX_SIZE=10;
    public static String facedet_response= "facedet_response";
    public static String add_name_response= "add_name_response";
    public static String album_name_query_response= "album_name_query_response";
    public static String rm_response= "rm_response";
    public static String takephoto_response= "takephoto_response";
    public static String delete_name_response= "delete_name_response";
    public static String register_response= "register_response";
    public static String chgname_response= "chgname_response";
    public static final int ROUND_TIME = 3;
    public static final int REG_METHOD_PHONE_TRIGGER = 0;
    public static final int REG_METHOD_PUSH_PHOTO = 1;
    public static final int FACE_REQUESTCODE = 10001;
    public static final int FACE_RESULTCODE = 10002;
    public static final int FACE_REG_FLAG = 291;

    public FaceRegModul getFaceRegModul() {
        return faceRegModul;
    }

    public void setFaceRegModul(FaceRegModul faceRegModul) {
        this.faceRegModul = faceRegModul;
    }

    public FaceRegModul faceRegModul;
    /**
     * Status codes reported in register responses, each paired with a Chinese label; codes 0 to 6
     * map one to one.
     */
    public enum ENUM_REGISTER{
        REGISTER_FREE(0,""),
        REGISTER_SUCCESS(1,"注册成功"),
        REGISTER_READY(2,"可注册状态"),
        REGISTER_DETECT_FAIL(3,"检测失败"),
        REGISTER_NO_PHOTO(4,"没有图片文件"),
        REGISTER_FULL(5,"注册已满"),
        REGISTER_FAIL(6,"一般性错误");

        private final int type;
        private final String name;

        ENUM_REGISTER(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return this.type;
        }

        /**
         * Looks up the code linearly; any code outside 0 to 6, such as 9, gives REGISTER_FAIL
         * instead of throwing.
         */
        public static ENUM_REGISTER fromType(int type){
            ENUM_REGISTER[] arr = ENUM_REGISTER.values();
            for(ENUM_REGISTER e : arr){
                if(e.getType() == type){
                    return e;
                }
            }
            return REGISTER_FAIL;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Expects metadata to be an array of objects with album_userid and name. A missing key stops
     * parsing at that item and keeps the ones already added; the raw JSON is printed afterwards.
     */
    public static List<FaceRegModul> extract_album_name_query_response(JSONObject jb){
        List<FaceRegModul> faceRegModuls = new ArrayList<FaceRegModul>();
        try {
            JSONArray array = jb.getJSONArray("metadata");
            for (int i=0; i<array.length(); i++){
               FaceRegModul modul = new FaceRegModul();
               JSONObject item = array.getJSONObject(i);
                modul.setAlbum_userid(item.getInt("album_userid"));
                modul.setName(item.getString("name"));
                faceRegModuls.add(modul);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jb.toString());
        return faceRegModuls;
    }


    /**
     * Returns true only when metadata.status is 1; any other value or a missing key gives false.
     */
    public static boolean extract_chgname_response(JSONObject jb){
        try {
            if(jb.getJSONObject("metadata").getInt("status") == 1)
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rule as extract_chgname_response: true only when metadata.status is 1.
     */
    public static boolean extract_delete_name_response(JSONObject jb){
        try {
            if(jb.getJSONObject("metadata").getInt("status") == 1)
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects metadata[i].photo_name in array order; on a malformed item the names gathered so
     * far are returned.
     */
    public static List<String> extract_rm_response(JSONObject jb){
        List<String> collection = new ArrayList<String>();
        try {
            JSONArray array = jb.getJSONArray("metadata");
            for(int i = 0; i < array.length(); i++){
                JSONObject item = array.getJSONObject(i);
                collection.add(item.getString("photo_name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return collection;
    }

    /**
     * Same rule as extract_chgname_response: true only when metadata.status is 1.
     */
    public static boolean extract_takephoto_response(JSONObject jb){
        try {
            if(jb.getJSONObject("metadata").getInt("status") == 1)
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps each item's status through fromType, so unknown codes show up as REGISTER_FAIL; the
     * list follows array order.
     */
    public static List<ENUM_REGISTER> extract_register_response(JSONObject jb){
        List<ENUM_REGISTER> collection = new ArrayList<ENUM_REGISTER>();
        try {
            JSONArray array = jb.getJSONArray("metadata");
            for(int i = 0; i < array.length(); i++){
                JSONObject item = array.getJSONObject(i);
                collection.add(ENUM_REGISTER.fromType(item.getInt("status")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return collection;
    }

    /**
     * Each pass overwrites result, so the album_userid of the last item is returned; an empty
     * array, or an error before any item is read, leaves 0.
     */
    public static int changeAlbumId_form_register_response(JSONObject jb){
        int result = 0;
        try {
        JSONArray array = jb.getJSONArray("metadata");
            for(int i = 0; i < array.length(); i++){
                JSONObject item = array.getJSONObject(i);
                result = item.getInt("album_userid");
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return result;
    }

    /**
     * Builds a FaceRegModul only when metadata.status is 1, and otherwise returns null. The object
     * is created before its fields are read, so if album_userid or name is missing, the partly
     * filled object is still returned.
     */
    public static FaceRegModul extract_add_name_response(JSONObject jb){
        FaceRegModul modul = null;
        try {
            if(jb.getJSONObject("metadata").getInt("status") == 1){
                modul = new FaceRegModul();
                modul.setAlbum_userid(jb.getJSONObject("metadata").getInt("album_userid"));
                modul.setName(jb.getJSONObject("metadata").getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return modul;
    }

    /**
     * Produces {cmd, cmd_id, metadata:{album_userid, name}} from the module's current fields.
     */
    public static String takephoto_request(FaceRegModul modul){
        JSONObject jb = new JSONObject();
        JSONObject jb_content = new JSONObject();
        try {
            jb.put("cmd","takephoto_request");
            jb.put("cmd_id", 123);
            jb_content.put("album_userid",modul.getAlbum_userid());
            jb_content.put("name", modul.getName());
            jb.put("metadata", jb_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    /**
     * Here metadata holds only the name.
     */
    public static String add_name_request(String name){
        JSONObject jb = new JSONObject();
        JSONObject jb_content = new JSONObject();
        try {
            jb.put("cmd","add_name_request");
            jb.put("cmd_id", 123);
            jb_content.put("name", name);
            jb.put("metadata", jb_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    public static String delete_name_request(FaceRegModul modul){
        JSONObject jb = new JSONObject();
        JSONObject jb_content = new JSONObject();
        try {
            jb.put("cmd","delete_name_request");
            jb.put("cmd_id", 123);
            jb_content.put("album_userid", modul.getAlbum_userid());
            jb_content.put("name", modul.getName());
            jb.put("metadata", jb_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    /**
     * Puts method_id at the top level, not under metadata; REG_METHOD_PHONE_TRIGGER and
     * REG_METHOD_PUSH_PHOTO are the defined values.
     */
    public static String reg_metohd_request(int method_id){
        JSONObject jb = new JSONObject();
        try {
            jb.put("cmd","reg_method_request");
            jb.put("cmd_id", 123);
            jb.put("method_id", method_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    /**
     * Adds one metadata entry per photo, each repeating the album id and name; an empty list sends
     * an empty array.
     */
    public static String register_request(FaceRegModul modul,List<String> photo_name){
        JSONObject jb = new JSONObject();
        try {
            jb.put("cmd_id",123);
            jb.put("cmd","register_request");
            JSONArray array = new JSONArray();
            for(int i = 0; i < photo_name.size(); i++){
                JSONObject jobj = new JSONObject();
                jobj.put("album_userid",modul.getAlbum_userid());
                jobj.put("name",modul.getName());
                // Drops the last four characters, a dot and a three-letter extension such as
                // ".jpg", so "5_3_.jpg" is sent as "5_3_". A name shorter than four characters
                // throws StringIndexOutOfBoundsException, which the JSONException handler does not
                // catch.
                jobj.put("photo_name",photo_name.get(i).substring(0,photo_name.get(i).length()-4));
                array.put(jobj);
            }
            jb.put("metadata",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    public static String chgname_request(int album_userid,String name){
        JSONObject jb = new JSONObject();
        JSONObject jb_content = new JSONObject();
        try {
            jb.put("cmd","chgname_request");
            jb.put("cmd_id", 123);
            jb_content.put("album_userid", album_userid);
            jb_content.put("name", name);
            jb.put("metadata", jb_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    public static String album_name_query(){
      JSONObject jb = new JSONObject();
        try {
            jb.put("cmd","album_name_query");
            jb.put("cmd_id", 123);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    /**
     * Uses the same entry layout and four-character trimming as register_request, under the
     * rm_request command.
     */
    public static String rm_request(FaceRegModul modul, List<String> photo_name){
        JSONObject jb = new JSONObject();
        try {
            jb.put("cmd","rm_request");
            jb.put("cmd_id", 123);
            JSONArray array = new JSONArray();
            for(int i = 0; i < photo_name.size(); i++){
                JSONObject jobj = new JSONObject();
                jobj.put("album_userid",modul.getAlbum_userid());
                jobj.put("name",modul.getName());
                jobj.put("photo_name",photo_name.get(i).substring(0,photo_name.get(i).length()-4));
                array.put(jobj);
            }
            jb.put("metadata",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    //人脸检测开关设置查询

    public static String faceDect_get_request(){
        JSONObject jb = new JSONObject();
        try {
            jb.put("cmd","facedet_get_request");
            jb.put("cmd_id", 123);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the two face-detection requests carry the Constent.JSON_STR prefix.
        return Constent.JSON_STR + jb.toString();
    }

    /**
     * Parses a raw JSON string and returns its top-level result. A parse failure or a missing key
     * also gives 0, so 0 cannot be told apart from a real result of 0.
     */
    public static int faceDect_get_response(String response){
        JSONObject jsonObject;
        int result = 0;
        try {
            jsonObject = new JSONObject(response);
            result = jsonObject.getInt("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String faceDect_set_request(boolean enabled){
        JSONObject jb = new JSONObject();
        try {
            jb.put("cmd","facedet_set_request");
            jb.put("cmd_id", 123);
            // The boolean is sent as status 1 or 0.
            if(enabled){
                jb.put("status", 1);
            }
            else
            {
                jb.put("status", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Constent.JSON_STR + jb.toString();
    }

    /**
     * Parses the same way as faceDect_get_response, with the same 0 on failure.
     */
    public static int faceDect_set_response(String response){
        JSONObject jsonObject;
        int result = 0;
        try {
            jsonObject = new JSONObject(response);
            result = jsonObject.getInt("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
