/*
 * Holds the server base URL and response codes, plus helpers around the app's HTTP calls. Fields
 * are encrypted and decrypted with AES/CBC using a fixed key and IV. Parsers turn an OkHttp
 * response body into a ServerRespond and save the token when login succeeds. Device syncers write
 * credentials from a "data" array into the local user and device tables and into DeviceList. An
 * async call uploads robot version info. Each parser reads the response body, so a given Response
 * can go to only one of them. Caught errors are printed, leaving a partly filled result.
 */
package com.evrino.hugo.server.util;

import android.content.Context;
import android.util.Base64;

import com.evrino.hugo.Global;
import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.database.UserHelper;
import com.evrino.hugo.modul.RobotVersionInfo;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.util.DataUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.database.DeviceList;

public class ServerConstent {
    /**
     * Every request path is appended to this, as in baseURL + "/saveRobotVersion"; a system
     * property overrides the default.
     */
    public static String baseURL = System.getProperty("hugo.server.url", "https://server.example/app");/*正式*/
    /**
     * These codes are compared with the "code" field of the JSON body, not with the HTTP status.
     */
    public static int CODE_SUCCESS = 200;
    /**
     * The login parser counts 220 as success but saves a token only for 200.
     */
    public static int CODE_UNVERIFICATION = 220;
    /**
     * TokenInterceptor re-logs in when a body carries this code.
     */
    public static int CODE_TOKEN = 401;
    public static int CODE_SERVER = 500;
    public static int CODE_PARAM = 400;
    public static int SERVER_REGISTER = 1;
    public static int SERVER_FORGET = 2;

    /**
     * 创建使用系统默认证书校验的SSLSocketFactory
     * @return
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        // Stays null if context creation throws, so callers must handle a null factory.
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null,
                    new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    // 加密KEY和IV，长度均为16字节
    private static String sKey = "PLACEHOLDER_KEY_";
    /**
     * encrypt and decrypt share this key and IV, so output from encrypt round-trips through
     * decrypt.
     */
    private static String ivParameter = "1122334455667788";

    //加密
    public static String encrypt(String sSrc) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key string is 16 ASCII characters, giving the 16 raw bytes that AES-128 needs.
        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));
        // Base64.DEFAULT wraps lines and adds a trailing newline, which decrypt's Base64.decode
        // accepts.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);//此处使用BASE64做转码。
    }

    // 解密
    public static String decrypt(String sSrc) throws Exception {
        try {
            byte[] raw = sKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = Base64.decode(sSrc, Base64.DEFAULT);//先用base64解密
            byte[] original = cipher.doFinal(encrypted);
            String originalString = new String(original, "utf-8");
            return originalString;
        } catch (Exception e) {
            // Any failure, such as bad Base64 or bad padding, yields null instead of throwing;
            // SymcDatabaseRobotDevice skips entries on null.
            return null;
        }
    }


    /**
     * 同步数据到数据库
     * @param result
     */
    public static void SymcDatabaseRobotDevice(Context context,Response result) {
        try {
            // string() consumes the body, so this Response cannot be parsed again.
            JSONObject jsonobject= new JSONObject(result.body().string());
            System.out.println("------"+jsonobject.toString());
            JSONArray array = jsonobject.getJSONArray("data");
            // Runs once, after "data" is found and before any entry, so it happens even for an
            // empty array.
            new UserHelper(context).deleteNewDevicePhone();
                for (int i = 0; i < array.length(); i++) {
                    String encryptedCid = array.getJSONObject(i).getString("p2pCid");
                    String encryptedPwd = array.getJSONObject(i).getString("p2pPassword");
                    // Both fields arrive encrypted here, unlike in findNewRobotDevice, which uses
                    // them as given.
                    String p2pCid = decrypt(encryptedCid);
                    String p2pPwd = decrypt(encryptedPwd);
                    // An entry is skipped with no user or device writes if either field fails to
                    // decrypt.
                    if(p2pCid==null||p2pPwd==null){
                        continue;
                    }
                    String robotSN = array.getJSONObject(i).getString("robotSN");
                    int bindType=array.getJSONObject(i).getInt("bindType");
                    // Records the binding of this cid to the default user's username with the
                    // server's bindType.
                    new UserHelper(context).InsertUpdataUser(p2pCid,DataUtils.getDefaultUser(context).get("username"),bindType);
                    // A known cid only gets its password and SN refreshed; an unknown cid is saved
                    // through DeviceList.
                    if(new DeviceHelper(context).getDevicesCount(p2pCid)>0){
                        new DeviceHelper(context).UpdatePWD(p2pCid,p2pPwd,robotSN);//只更新密码
                    }else{
                        DeviceList.getInstance().deviceSaveDatabase(context,p2pCid, p2pCid,p2pPwd,robotSN);
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            // Any exception ends the loop; entries handled earlier stay written.
            e.printStackTrace();
        }
    }

    /*同步并获取缺失的客户端设备*/
    public static List<Map<String, Object>> findNewRobotDevice(Context context,Response result) {

        // Filled only with entries the user table reports as unbound, and returned even when
        // parsing stops part way.
        List<Map<String, Object>> deviceList=new ArrayList<Map<String, Object>>();
        try {
            JSONObject jsonobject = new JSONObject(result.body().string());
            JSONArray array = jsonobject.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    String p2pCid = array.getJSONObject(i).getString("p2pCid");
                    String p2pPwd = array.getJSONObject(i).getString("p2pPassword");
                    String robotSN = array.getJSONObject(i).getString("robotSN");
                    int bindType=array.getJSONObject(i).getInt("bindType");
                    // A return of 0 marks a cid with no prior binding; only such entries go into
                    // the result.
                    int configNet=new UserHelper(context).InsertUpdataUser(p2pCid,DataUtils.getDefaultUser(context).get("username"),bindType);
                    int count=new DeviceHelper(context).getDevicesCount(p2pCid);
                    if(configNet==0){//这台机器没有绑定关系
                        Map<String, Object> NewObjectDevice =new HashMap<String, Object>();
                        NewObjectDevice.put("p2pCid",p2pCid);
                        NewObjectDevice.put("p2pPassword",p2pPwd);
                        NewObjectDevice.put("bindType",bindType);
                        deviceList.add(NewObjectDevice);
                        // With no device row, the device is added to both the database and memory.
                        // With an existing row, the password is updated and the device is added to
                        // memory only.
                        if(count==0){
                            DeviceList.getInstance().deviceAddDatabase(context,p2pCid, p2pCid,p2pPwd,robotSN);//不仅缺绑定关系，还缺机器记录
                        }else{
                            new DeviceHelper(context).UpdatePWD(p2pCid,p2pPwd,robotSN);//机器记录有,但密码可能被改变
                            DeviceList.getInstance().deviceAddNoDatabase(context,p2pCid, p2pCid,p2pPwd,robotSN);//只需要在内存添加设备就ok了
                        }
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only JSON and IO errors are caught here; other exceptions propagate to the caller.
        return deviceList;
    }

    /*登陆的提取*/
    public static ServerRespond Extract_Login_Response(Response result){
        ServerRespond respond=new ServerRespond();
        try {
            JSONObject jsonobject = new JSONObject(result.body().string());
            Map<String, String> paramMap =new HashMap<>();
            // Success is set before username and email are read, so a body missing those keys
            // still reports success, but with no paramMap.
            respond.setSuccess((jsonobject.getInt("code")==CODE_SUCCESS||jsonobject.getInt("code")==CODE_UNVERIFICATION));
            respond.setMsg(jsonobject.getString("msg"));
            respond.setCode(jsonobject.getInt("code"));
            paramMap.put("username",jsonobject.getString("username"));
            paramMap.put("email",jsonobject.getString("email"));
            respond.setParamMap(paramMap);
            // The token is saved only for 200, not for the unverified 220 case.
            if(respond.isSuccess()&&respond.getCode()==CODE_SUCCESS){
                Global.getInstance().setToken(jsonobject.getString("token"));//抓取并保存token
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respond;
    }

    /*承载验证信息的token*/
    public static ServerRespond Extract_Confirm_Response(Response result){
        ServerRespond respond=new ServerRespond();
        try {
            JSONObject jsonobject = new JSONObject(result.body().string());
            Map<String, String> paramMap =new HashMap<>();

            System.out.println(jsonobject.toString());
            // Only 200 counts as success here, and that success alone triggers saving the token.
            respond.setSuccess(jsonobject.getInt("code")==CODE_SUCCESS);
            respond.setMsg(jsonobject.getString("msg"));
            respond.setCode(jsonobject.getInt("code"));
            paramMap.put("username",jsonobject.getString("username"));
            paramMap.put("email",jsonobject.getString("email"));
            respond.setParamMap(paramMap);
            if(respond.isSuccess()){
                Global.getInstance().setToken(jsonobject.getString("token"));//抓取并保存token
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respond;
    }

    /*通过登陆的返回提取出结果condition*/
    public static ServerRespond Extract_Server_Response_include_datalist(Response result){
        ServerRespond respond=new ServerRespond();
        try {
            JSONObject jsonobject = new JSONObject(result.body().string());
            System.out.println(jsonobject.toString());
            // Code is not stored; if "data" is missing, success and msg stay set but dataList is
            // not.
            respond.setSuccess(jsonobject.getInt("code")==CODE_SUCCESS);
            respond.setMsg(jsonobject.getString("msg"));
            respond.setDataList(jsonobject.getJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respond;
    }

    /*通过登陆的返回提取出结果condition*/
    public static ServerRespond Extract_Server_Response(Response result){
        ServerRespond respond=new ServerRespond();
        try {
            JSONObject jsonobject = new JSONObject(result.body().string());
            // Sets only success and msg; code and data stay at ServerRespond's defaults.
            respond.setSuccess(jsonobject.getInt("code")==CODE_SUCCESS);
            respond.setMsg(jsonobject.getString("msg"));
            System.out.println(jsonobject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respond;
    }


    /**
     * Posts version fields for the default camera's robot without waiting for a reply.
     */
    public static void Set_Robot_Version(RobotVersionInfo robotVersionInfo) {
        OkHttpClient client =Global.getInstance().getOkHttpClient();
        // robotSN comes from the local device row for the default camera cid, cast from Object to
        // String.
        FormBody.Builder formBody = new FormBody.Builder()
                .add("robotSN", (String) new DeviceHelper(Global.getInstance().getContext()).getDevicesItem(DataUtils.get_DefaultCamStrcid(Global.getInstance().getContext())).get("robotSN"))
                .add("customerNumber",robotVersionInfo.getCustomNum())
                .add("hardwareVersion",robotVersionInfo.getHardNum())
                .add("productNumber",robotVersionInfo.getModelNum())
                .add("softwareVersion",robotVersionInfo.getSoftNum())
                .add("motorVersion",robotVersionInfo.getSNum())
                .add("zigbeeVerison",robotVersionInfo.getZNum())
                .add("pbNumber1",robotVersionInfo.getPLBNum())
                .add("pbNumber2",robotVersionInfo.getPHBNum());
        // Sends the current token in ROBOT-AUTHORIZATION, so TokenInterceptor can retry if the
        // server answers 401 in the body.
        Request requestBuild = new Request.Builder()
                .url(baseURL + "/saveRobotVersion")
                .addHeader("ROBOT-AUTHORIZATION", Global.getInstance().getToken())//在请求头里面加入TOKEN认证
                .post(formBody.build())
                .build();
        // Failures are ignored and the response is only printed; nothing is reported back to the
        // caller.
        client.newCall(requestBuild).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                System.out.println(response.body().toString());
            }
        });
    }
}
