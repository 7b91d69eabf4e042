/*
 * Start-up screen that checks runtime permissions, prepares local storage and the device database,
 * then logs in with the saved user or sends the user to LauncherActivity. Network callbacks run
 * off the main thread, so each one hands its result to mHandler as a message code. The handler
 * then drives the chain: 292 runs QueryRobot, 293 runs initComplete, and 294 runs goOtherActivity.
 * The codes 291, 295 and 296 end the chain in a dialog or another screen. mOkHttpClient is created
 * in Login and reused by QueryRobot, so QueryRobot is only reached after a login attempt.
 */
package com.evrino.hugo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.database.UserHelper;
import com.evrino.hugo.server.EmailConfirmationActivity;
import com.evrino.hugo.server.LauncherActivity;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.server.util.ServerGroup;
import com.evrino.hugo.util.AppStatusConstant;
import com.evrino.hugo.util.AppStatusManager;
import com.evrino.hugo.util.DataUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.database.DeviceList;


public class HelloActivity extends BaseAppCompatActivity {


    private String tag = "HelloActivity";
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;
    private String username = "";
    private String password = "";
    /**
     * Device rows loaded from the local database in Loading. initComplete replaces them with the
     * list from DeviceList before goOtherActivity reads the size.
     */
    List<Map<String, Object>> cam_list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
        super.onCreate(savedInstanceState);
    }

    /**
     * No layout is set, so nothing of this activity's own is shown beyond its dialogs.
     */
    @Override
    protected void setUpContentView() {
    }

    @Override
    protected void setUpData(Bundle intentArgs) {

    }

    @Override
    protected void setUpView() {
        // initHandler must come first, because initPersion can reach Loading (which posts to
        // mHandler) or the denial callback (which sends 296).
        initHandler();
        initPersion();
    }

    private void initAppTime() {
        // Formats the current day as a two-digit day, an English short month name, a comma and a
        // four-digit year. The fixed locale keeps the month name English on every device language.
        SimpleDateFormat sd = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH);
        Date date = new Date();
        String str = sd.format(date);
        Global.getInstance().setAppTime(str);
    }


    private void initPersion() {
        // All six permissions must already be held to skip the request. If any one is missing, all
        // six are requested together under request code 100.
        if ((AndPermission.hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ))) {
            initAppTime();
            Loading();
        } else {
            AndPermission.with(this)
                    .requestCode(100)
                    .permission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    .callback(new PermissionListener() {
                        @Override
                        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                            for (int i = 0; i < grantPermissions.size(); i++) {
                                System.out.println("grantPermissions:" + grantPermissions.get(i));
                            }
                            initAppTime();
                            Loading();
                        }

                        @Override
                        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                            // Only a denial for request code 100 leads to 296, which shows a
                            // dialog that sends the user to the app settings.
                            if (requestCode == 100) {
                                for (int i = 0; i < deniedPermissions.size(); i++) {
                                    System.out.println("deniedPermissions:" + deniedPermissions.get(i));
                                }
                                mHandler.sendEmptyMessage(296);
                            }

                        }
                    })
                    .rationale(new RationaleListener() {

                        @Override
                        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                            // The library's own rationale dialog lets the user continue or cancel
                            // the pending request.
                            AndPermission.rationaleDialog(HelloActivity.this, rationale).show();
                        }
                    })
                    .start();
        }
    }

    /**
     * Sets up the file path root, records the first-start flag and reads the device list and saved
     * default user. It runs the version data migration synchronously. After 300 ms on mHandler it
     * either logs in, or opens LauncherActivity and finishes when no user is saved.
     */
    private void Loading() {
        FilePathManager.getInstance();
        FilePathManager.initGlobalPath("Hugo");
        boolean isFirst = DataUtils.isFirstStart(this);

        Global.getInstance().setFirstStartup(isFirst);

        DeviceHelper d_helper = new DeviceHelper(this);
        cam_list = d_helper.getDevices();
        final Map user = DataUtils.getDefaultUser(this);

        initDatabaseUpdata();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (user != null) {
                    Login(user);
                } else {
                    startActivity(new Intent(HelloActivity.this, LauncherActivity.class));
                    finish();
                }
            }
        }, 300);
    }


    private void symcDatabase() {
    }

    private void initDatabaseUpdata() {
        // The old device data is migrated only when DataUtils reports this as the first start of
        // that version.
        if (DataUtils.isFirstStartVersion5(this)) {
            UserHelper u = new UserHelper(this);
            u.initOldDeviceData();
        }
    }

    /**
     * Posts an empty form with the session token header. On a reply it lets ServerConstent sync
     * the robot devices into the database from the response, then sends 293. On a network failure
     * it sends 291 with the generic failure text.
     */
    private void QueryRobot() {
        FormBody.Builder formBuider = new FormBody.Builder();
        Request request = new Request.Builder()
                .url(ServerConstent.baseURL + "/queryRobot")
                .addHeader("ROBOT-AUTHORIZATION", Global.getInstance().getToken())
                .post(formBuider.build()).build();

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = 291;
                message.obj = getString(R.string.net_require_fail);
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ServerConstent.SymcDatabaseRobotDevice(HelloActivity.this,response);
                // 293 is sent once the sync call returns, whatever the response held, so
                // initComplete always follows a reply.
                mHandler.sendEmptyMessage(293);
            }
        });
    }

    /**
     * Reads the username and password strings from the saved user map and keeps them in fields,
     * because case 295 forwards them to EmailConfirmationActivity. The login outcome becomes 292,
     * 295 or 291.
     */
    private void Login(final Map map) {
        mOkHttpClient = Global.getInstance().initOkhttpClient();
        username = (String) map.get("username");
        password = (String) map.get("password");

        FormBody.Builder formBuider = new FormBody.Builder()
                .add("username", username)
                .add("password", password);

        Request request = new Request.Builder()
                .url(ServerConstent.baseURL + "/user/login")
                .post(formBuider.build())
                .build();

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            //请求失败
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = 291;
                message.obj = getString(R.string.net_require_fail);
                mHandler.sendMessage(message);
            }

            //服务器响应
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ServerRespond respond = ServerConstent.Extract_Login_Response(response);

                // Three outcomes. An extracted success with CODE_SUCCESS gives 292. A success with
                // any other code is treated as not activated (295). A failed extraction gives 291
                // carrying the server's message.
                if (respond.isSuccess()) {
                    if (respond.getCode() == ServerConstent.CODE_SUCCESS) {
                        mHandler.sendEmptyMessage(292);
                    } else {
                        mHandler.sendEmptyMessage(295);
                    }
                } else {
                    Message message = new Message();
                    message.what = 291;
                    message.obj = respond.getMsg();
                    mHandler.sendMessage(message);
                }
            }
        });
    }


    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it. That lets the
        // OkHttp callbacks safely trigger dialogs and activity starts through it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 291: //失败
                        showDialog((String) message.obj);
                        break;
                    case 292: //登陆成功
                        QueryRobot();
                        break;
                    // Robot device sync finished.
                    case 293:
                        initComplete();
                        break;
                    // Sent with a 500 ms delay from initComplete.
                    case 294:
                        goOtherActivity();
                        break;
                    case 295: //未激活
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString(EmailConfirmationActivity.PARAM_USERNAME, username);
                        bundle.putString(EmailConfirmationActivity.PARAM_PASSWORD, password);
                        intent.putExtras(bundle);
                        intent.setClass(HelloActivity.this, EmailConfirmationActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 296:
                        showFinishDialog();
                        break;
                }
            }
        };
    }

    /**
     * The dialog cannot be cancelled. OK opens this package's system app-details screen and
     * finishes, so the app does not continue without permissions.
     */
    private void showFinishDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(HelloActivity.this, R.style.MyAlertDialogStyle);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(getString(R.string.pemission_tips));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // NEW_TASK is added before starting the settings screen, which is launched
                        // from a dialog callback.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * With at least one device in cam_list, it opens MainActivity. Otherwise it clears the server
     * group, the saved user, the default camera id, the device group and the global state, and
     * returns to LauncherActivity. Both branches finish this activity.
     */
    private void goOtherActivity() {
        if (cam_list.size() > 0) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            ServerGroup.getInstance().destroy();
            DataUtils.clearDefaultUser(this);
            DataUtils.clear_DefaultCamStrcid(this);
            startActivity(new Intent(this, LauncherActivity.class));
            RoobotApplication.finishActivity();
            DeviceList.getInstance().destroyGlinkGroup();
            Global.getInstance().destroyGlobal();
        }
        finish();
    }

    /**
     * Rebuilds the device group and stores its list in cam_list, then sets up the server group
     * cookie. It waits 500 ms before sending 294 to decide the next screen.
     */
    private void initComplete() {
        cam_list = DeviceList.getInstance().initGlinkGroup(this); //DEVICE INIT
        ServerGroup.getInstance().initCooket(this);
        mHandler.sendEmptyMessageDelayed(294, 500);
    }


    /**
     * Shows any failure text in a dialog that cannot be cancelled. OK always returns to
     * LauncherActivity and finishes, whether the failure came from login or from the robot query.
     */
    private void showDialog(String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HelloActivity.this, R.style.MyAlertDialogStyle);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(response);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(HelloActivity.this, LauncherActivity.class));
                        finish();
                    }
                });
        builder.create().show();
    }
}
