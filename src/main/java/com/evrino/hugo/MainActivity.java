/*
 * Runs the robot's home screen. It shows whether the selected robot is online, opens feature
 * screens from a drawer menu, and turns swipes on the dance area and phone shakes into robot
 * motion commands. Every robot command is a PrivateUdpSend built from a command and a reply
 * listener, then queued on the shared PrivateUdpQueue; a reply whose text contains "Error" is
 * treated as a failure. A Handler made in setUpData receives connection events from the global
 * SSUDP client, which initData registers on each resume. The first time the robot is seen
 * connected, the Handler runs one pass of version, Alexa and update checks. Logout and a double
 * back-press tear down shared singletons before leaving.
 */
package com.evrino.hugo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.face.FaceMainActivity;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.listener.ShakeListener;
import com.evrino.hugo.look.LookMainActivity;
import com.evrino.hugo.look.MonitorActivity;
import com.evrino.hugo.look.service.FloatingWindowService;
import com.evrino.hugo.modul.RobotUpdateMD;
import com.evrino.hugo.server.ChangePasswordActivity;
import com.evrino.hugo.server.LauncherActivity;
import com.evrino.hugo.server.NetManagerActivity;
import com.evrino.hugo.server.util.ServerGroup;
import com.evrino.hugo.util.APPVersionUtil;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.util.MyAnimationDrawable;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import www.glinkwin.com.glink.database.DeviceList;
import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/**
 * Fills the setUpContentView, setUpView and setUpData steps of BaseActivity. It is also its own
 * click, touch, gesture and shake listener, so all those callbacks live here and share the fields
 * below.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener, ShakeListener.OnShakeListener {

    private String tag = "MainActivity";
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerMenu;
    private TextView hugo_home_status_offline, hugo_home_status_online;
    private TextView hugo_home_date;
    private HubbleAlertDialog mAlertDialog;
    /**
     * Created by initstatus. It is both the SSUDP event sink registered in initData and the queue
     * that runs RobotInfo_Update_runnable, so it must exist before initInformation or initData
     * run.
     */
    private Handler handler;
    /**
     * Back presses inside the exit window: 0 means the next press only warns, 1 means the next
     * press quits. A timer task puts it back to 0 after 1500 ms.
     */
    private int pressBackKeyTimer = 0;
    /**
     * One Timer for the whole activity; each first back press schedules a fresh reset task on it.
     */
    private Timer exitTimer = new Timer();
    int exitcnt_ = 0;
    private SSUDPClientGroup ssudpClientGroup;
    PrivateUdpQueue privateQueueModel;
    /**
     * One-shot latch for the robot information checks. initInformation clears it the first time it
     * runs while connected, and nothing shown sets it back, so later connect events don't repeat
     * the checks for this activity instance.
     */
    private boolean isNeedCheck = true;
    private RobotUpdateMD robotUpdateMD;
    private ImageView hugo_anim_dance;
    private Vibrator mVibrator;//震动
    private TextView hugo_profile_name, hugo_profile_email, hugo_profile_device_details, hugo_profile_device_manger, hugo_profile_account_about_version;
    private RelativeLayout hugo_home_cam_parent, hugo_dance_icon, hugo_profile_alexa;
    private TextView hugo_profile_account_logout, hugo_configure, hugo_face_manger;
    private RelativeLayout hugo_facedetect_on_off_switch_container;
    private Switch hugo_facedetect_on_off_switch;
    /**
     * Receives the dance icon's touch events through onTouch and calls this activity's
     * OnGestureListener methods; of those, only onFling sends anything.
     */
    private GestureDetector gestureDetector;
    /**
     * Started in onResume and stopped in onPause, so shakes are only detected while this screen is
     * in front.
     */
    private ShakeListener shakeListener;

    private TextView hugo_profile_account_change_passwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println(tag);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_hugo_home);
    }

    @Override
    protected void setUpView() {
        // initView must run before initEvent, because initEvent attaches listeners to the views
        // and the GestureDetector that initView creates.
        initTitle();
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // initstatus must come before initInformation. initInformation posts to the handler that
        // initstatus creates, and would fail on a null handler if the robot is already connected
        // here.
        initGlink();
        initstatus();
        initInformation();
    }

    /**
     * Resets the server group, device group and global state, closes every activity in this task
     * and reopens HelloActivity. Unlike logout, it leaves the stored user and default camera in
     * place.
     */
    private void restartAPP() {
        ServerGroup.getInstance().destroy();
        final Intent intent = new Intent();
        intent.setClass(this, HelloActivity.class);
        DeviceList.getInstance().destroyGlinkGroup();
        Global.getInstance().destroyGlobal();
        finishAffinity();
        startActivity(intent);
    }

    private void initGlink() {
        // Both are shared singletons; every request in this class is added to this queue.
        privateQueueModel = PrivateUdpQueue.getInstance();
        ssudpClientGroup = SSUDPClientGroup.getInstance();
    }

    private void initEvent() {
        // Every clickable item routes to onClick, which switches on the view id.
        mDrawerMenu.setOnClickListener(this);
        hugo_profile_account_logout.setOnClickListener(this);
        hugo_profile_alexa.setOnClickListener(this);
        hugo_home_cam_parent.setOnClickListener(this);
        hugo_configure.setOnClickListener(this);
        hugo_face_manger.setOnClickListener(this);
        hugo_profile_account_change_passwd.setOnClickListener(this);
        hugo_profile_device_details.setOnClickListener(this);
        hugo_profile_device_manger.setOnClickListener(this);
        /*手势接口设置，长按，点击，滑动*/
        gestureDetector.setIsLongpressEnabled(true);
        // Used by startVibrato to buzz the phone when a shake is detected.
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        shakeListener = new ShakeListener(this);
        shakeListener.setOnShakeListener(this);
        // Touches on the dance icon go through onTouch to the GestureDetector; this is how swipes
        // there become head and eye commands.
        hugo_dance_icon.setOnTouchListener(this);
        hugo_facedetect_on_off_switch_container.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops shake detection while the screen is not in front; onResume starts it again.
        shakeListener.stop();

    }

    /**
     * Asks the robot to set face detection to isChecked and flips the switch only when the reply
     * parses to 1. The switch therefore shows the robot's confirmed state rather than the tap. An
     * error reply or any other value leaves the switch unchanged, while the wait dialog still
     * closes.
     */
    private void setkHugoFaceDect(final boolean isChecked) {
        mAlertDialog.show();
        PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, FaceConstent.faceDect_set_request(isChecked), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv privateUdpRecv) {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                // A reply text containing "Error" is treated as a failed request, as in the other
                // listeners here that read the reply.
                if (!privateUdpRecv.getMsg().contains("Error")) {
                    if (FaceConstent.faceDect_set_response(privateUdpRecv.getMsg()) == 1) {
                        //设置成功
                        hugo_facedetect_on_off_switch.toggle();
                    }
                }
            }
        });
        // The listener above runs when the shared queue completes this request, not during this
        // call.
        privateQueueModel.addRequest(privateUDP);


    }

    private void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        mDrawerMenu = (RelativeLayout) findViewById(R.id.hugo_home_drawer_menu);
        /*手势接口设置，长按，点击，滑动*/
        gestureDetector = new GestureDetector(this, this);

        hugo_home_status_offline = (TextView) findViewById(R.id.hugo_home_status_offline);
        hugo_home_status_online = (TextView) findViewById(R.id.hugo_home_status_online);
        hugo_home_date = (TextView) findViewById(R.id.hugo_home_date);
        // Shows the robot time held in Global at the moment the view is built; nothing shown here
        // refreshes it.
        hugo_home_date.setText(Global.getInstance().getRobotTime());
        hugo_home_date.setVisibility(View.VISIBLE);
        // A single wait dialog is shared by all requests. Callbacks dismiss it whether or not
        // their own request showed it.
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        hugo_anim_dance = (ImageView) findViewById(R.id.hugo_anim_dance);

        hugo_dance_icon = (RelativeLayout) findViewById(R.id.hugo_dance_icon);
        hugo_home_cam_parent = (RelativeLayout) findViewById(R.id.hugo_home_cam_parent);
        hugo_facedetect_on_off_switch = (Switch) findViewById(R.id.hugo_facedetect_on_off_switch);
        hugo_profile_device_details = (TextView) findViewById(R.id.hugo_profile_device_details);
        hugo_profile_device_manger = (TextView) findViewById(R.id.hugo_profile_device_manger);
        hugo_profile_account_about_version = (TextView) findViewById(R.id.hugo_profile_account_about_version);
        hugo_profile_alexa = (RelativeLayout) findViewById(R.id.hugo_profile_alexa);
        hugo_facedetect_on_off_switch_container = (RelativeLayout) findViewById(R.id.hugo_facedetect_on_off_switch_container);
        hugo_profile_name = (TextView) findViewById(R.id.hugo_profile_name);
        hugo_profile_email = (TextView) findViewById(R.id.hugo_profile_email);
        hugo_profile_account_logout = (TextView) findViewById(R.id.hugo_profile_account_logout);
        hugo_configure = (TextView) findViewById(R.id.hugo_configure);
        hugo_face_manger = (TextView) findViewById(R.id.hugo_face_manger);
        hugo_profile_account_change_passwd = (TextView) findViewById(R.id.hugo_profile_account_change_passwd);

    }

    @Override
    public void onClick(View v) {
        // Each listed id either opens a screen or sends a request; any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.hugo_profile_account_change_passwd:
                Intent changePasswordIntent = new Intent();
                changePasswordIntent.setClass(this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                break;
            case R.id.hugo_facedetect_on_off_switch_container:
                // Passes the opposite of the switch's current state. The switch itself only
                // changes when setkHugoFaceDect gets a success reply.
                setkHugoFaceDect(!hugo_facedetect_on_off_switch.isChecked());
                break;
            case R.id.hugo_home_drawer_menu:
                mDrawerLayout.openDrawer(GravityCompat.START);
                // Opening the drawer also reads the robot's face detection setting, so the switch
                // reflects the robot rather than a stale value.
                checkHugoFaceDect();
                break;
            case R.id.hugo_home_cam_parent:
                Intent lookIntent = new Intent();
                lookIntent.setClass(this, LookMainActivity.class);
                startActivity(lookIntent);
                break;
            case R.id.hugo_profile_device_details:
                Intent deviceDetailsIntent = new Intent();
                deviceDetailsIntent.setClass(this, HugoDeviceDetailsActivity.class);
                startActivity(deviceDetailsIntent);
                break;
            case R.id.hugo_profile_device_manger:
                Intent deviceManagerIntent = new Intent();
                deviceManagerIntent.setClass(this, HugoDeviceMangerActivity.class);
                startActivity(deviceManagerIntent);
                break;
            case R.id.hugo_profile_alexa:
                Intent alexaIntent = new Intent();
                alexaIntent.setClass(this, AlexaSettingActivity.class);
                startActivity(alexaIntent);
                break;
            case R.id.hugo_profile_account_logout:
                logoutConfirm();
                break;
            case R.id.hugo_configure:
                Intent configureIntent = new Intent();
                configureIntent.setClass(this, NetManagerActivity.class);
                startActivity(configureIntent);
                break;
            case R.id.hugo_face_manger:
                // Face management only opens when the global client reports a connection;
                // otherwise a toast says the robot is disconnected.
                if (Global.getInstance().getSsudpClient().isConnected) {
                    Intent faceIntent = new Intent();
                    faceIntent.setClass(this, FaceMainActivity.class);
                    startActivity(faceIntent);
                } else {
                    Toast.makeText(this, getString(R.string.Hugo_disconnected), Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }

    /**
     * Opens MonitorActivity only when the mute reply parses to 0; any other value shows the mute
     * toast. An error reply does nothing beyond closing the wait dialog.
     */
    private void CheckRobotMute() {
        mAlertDialog.show();
        PrivateUdpSend privateUDP = new PrivateUdpSend(
                MainActivity.this, Constent.GET_MUTE_REQUEST(),
                new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv pr) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }

                        if (!pr.getMsg().contains("Error")) {
                            if (Constent.GET_MUTE_RESPONSE(pr.getMsg()) == 0) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, MonitorActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.Hugo_Mute), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        privateQueueModel.addRequest(privateUDP);
    }

    /**
     * Copies the robot's face detection setting into the switch: 0 unchecks it and any other
     * parsed value checks it. It does not show the wait dialog, but its callback still dismisses
     * it. An error reply leaves the switch as it was.
     */
    private void checkHugoFaceDect() {
        PrivateUdpSend privateUDP = new PrivateUdpSend(
                MainActivity.this, FaceConstent.faceDect_get_request(),
                new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv pr) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }

                        if (!pr.getMsg().contains("Error")) {
                            if (FaceConstent.faceDect_get_response(pr.getMsg()) == 0) {
                                hugo_facedetect_on_off_switch.setChecked(false);
                            } else {
                                hugo_facedetect_on_off_switch.setChecked(true);
                            }
                        }

                    }
                });
        privateQueueModel.addRequest(privateUDP);

    }

    /**
     * Queries Alexa status without a wait dialog and asks the user to sign in when the status is
     * anything but 1. Yes opens AlexaLoginActivity, No only closes the dialog, and the neutral
     * button calls DataUtils.setCheckAlexa with false. RobotInfo_Update_runnable only calls this
     * method when DataUtils.needCheckAlexa returns true.
     */
    private void CheckAlexaLogin() {
        PrivateUdpSend privateUDP = new PrivateUdpSend(
                MainActivity.this, Constent.GET_ALEXA_STATUS_REQUEST(),
                new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv pr) {
                        if (!pr.getMsg().contains("Error")) {
                            int status = Constent.GET_ALEXA_STATUS_RESPONSE(pr.getMsg());
                            if (status != 1) {
                                // Not cancelable, so the user must choose one of the three buttons
                                // to close it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.Note));
                                builder.setMessage(getString(R.string.alexa_setup_msg_3));
                                builder.setNeutralButton(getString(R.string.No_Reminder), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DataUtils.setCheckAlexa(MainActivity.this, false);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        Bundle b = new Bundle();
                                        intent.setClass(MainActivity.this, AlexaLoginActivity.class);
                                        intent.putExtras(b);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                });
        privateQueueModel.addRequest(privateUDP);
    }


    /**
     * Routes to the matching Alexa screen. Status 1 opens AlexaEnableSkillActivity with "type" set
     * to ALEXA_SIGNOUT; anything else opens AlexaLoginActivity with an empty bundle.
     */
    private void CheckAlexaStatus() {
        mAlertDialog.show();
        PrivateUdpSend privateUDP = new PrivateUdpSend(
                MainActivity.this, Constent.GET_ALEXA_STATUS_REQUEST(),
                new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv pr) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                        if (!pr.getMsg().contains("Error")) {
                            int status = Constent.GET_ALEXA_STATUS_RESPONSE(pr.getMsg());
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                            if (status == 1) {
                                intent.setClass(MainActivity.this, AlexaEnableSkillActivity.class);
                                b.putInt("type", Constent.ALEXA_SIGNOUT);
                            } else {
                                intent.setClass(MainActivity.this, AlexaLoginActivity.class);
                            }
                            intent.putExtras(b);
                            startActivity(intent);

                        } else {
                            // On an error reply with code 1, looks up the expiry date for the
                            // default camera's software version and compares it with now. The
                            // toast only appears once the current time is after that date.
                            if (pr.getCode() == 1) {
                                DeviceHelper devicehelper = new DeviceHelper(MainActivity.this);
                                int SoftVersion = devicehelper.getSoftVersion(DataUtils.get_DefaultCamStrcid(MainActivity.this));
                                String expiredatestr = Constent.ALEXA_LIMIT_DATA(SoftVersion);
                                // The expiry string must be a four-digit year, two-digit month and
                                // two-digit day joined by dashes. A string that fails to parse
                                // only prints a stack trace, and no toast is shown.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    Date date = format.parse(expiredatestr);
                                    Date currenttime = new Date();
                                    // The parsed date is midnight at the start of that day in the
                                    // local zone, so the expired toast already appears during the
                                    // expiry day itself.
                                    if (currenttime.after(date)) {
                                        Toast.makeText(MainActivity.this, getString(R.string.alexa_limit_expired), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
        privateQueueModel.addRequest(privateUDP);
    }

    /**
     * Asks before logging out. The dialog is not cancelable, and only Yes reaches logout.
     */
    private void logoutConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Log_Out_title));
        builder.setMessage(getString(R.string.Log_Out_tips1));
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logout();
            }
        }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Unlike restartAPP, this also clears the stored user and default camera. It then closes
     * activities through RoobotApplication.finishActivity and opens LauncherActivity.
     */
    private void logout() {
        ServerGroup.getInstance().destroy();
        DataUtils.clearDefaultUser(this);
        DataUtils.clear_DefaultCamStrcid(this);
        final Intent intent = new Intent();
        intent.setClass(this, LauncherActivity.class);
        DeviceList.getInstance().destroyGlinkGroup();
        Global.getInstance().destroyGlobal();
        RoobotApplication.finishActivity();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check guards against having no global client when the screen is destroyed;
        // otherwise the handler registered in initData is removed here.
        if (Global.getInstance().getSsudpClient() != null) {
            Global.getInstance().getSsudpClient().unregisterMsgHandle(handler);
        }
    }

    private void initstatus() {
        // The no-argument Handler binds to the looper of the thread running setUpData, so
        // handleMessage and posted runnables run on that thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                msg.getData();
                switch (msg.what) {
                    // 连接状态变化
                    case SSUDPConst.SSUDP_MSG_EVENT: {
                        // For connection events, arg1 is used as the index of the changed client
                        // in SSUDPClientGroup, which updateCameraStatus looks up.
                        updateCameraStatus(msg.arg1);
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    private void initData() {

        // initData runs on every onResume, so this registration repeats each time the screen
        // returns to the front.
        Global.getInstance().getSsudpClient().registerMsgHandle(handler);
        // Sets the labels from the current connection flag, so the status is right before the next
        // event arrives.
        if (Global.getInstance().getSsudpClient().isConnected) {
            hugo_home_status_online.setVisibility(View.VISIBLE);
            hugo_home_status_offline.setVisibility(View.GONE);
        } else {
            hugo_home_status_online.setVisibility(View.GONE);
            hugo_home_status_offline.setVisibility(View.VISIBLE);
        }

        // Profile text comes from the stored user map under the keys username and email.
        hugo_profile_name.setText(DataUtils.getDefaultUser(this).get("username"));
        hugo_profile_email.setText(DataUtils.getDefaultUser(this).get("email"));
        hugo_profile_account_about_version.setText(getString(R.string.App_version) + APPVersionUtil.getVersionName(MainActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("检查状态");
        initData();
        shakeListener.start();
    }

    /**
     * Updates the status only for the client selected in Global. An index at or past the end of
     * the list returns at once; for example, with two clients, index 2 is ignored. A client whose
     * strcid differs from the global one is also ignored. The robot counts as online when the
     * client's display message equals str_videoenable, and going online also calls
     * initInformation.
     */
    private void updateCameraStatus(int index) {
        if (index >= ssudpClientGroup.clientArrayList.size()) {
            return;
        }
        SSUDPClient client = ssudpClientGroup.clientArrayList.get(index);
        if (!client.clientCfg.strcid.equals(Global.getInstance().getSsudpClient().clientCfg.strcid)) {
            return;
        }
        if (client.getShowMsg(this).equals(getString(R.string.str_videoenable))) {
            hugo_home_status_online.setVisibility(View.VISIBLE);
            hugo_home_status_offline.setVisibility(View.GONE);
            initInformation();
        } else {
            hugo_home_status_online.setVisibility(View.GONE);
            hugo_home_status_offline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检测机器人信息
     */
    Runnable RobotInfo_Update_runnable = new Runnable() {
        // Runs one pass of robot checks on the handler's thread. Version info comes first, then
        // the Alexa prompt if DataUtils still asks for it, then the update check. An exception
        // skips the remaining steps and is only printed.
        @Override
        public void run() {
            try {
                CheckRobotVersionInfo();
                if (DataUtils.needCheckAlexa(MainActivity.this)) { //检查alexa
                    CheckAlexaLogin();
                }
                checkRobotUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Synchronized so two callers can't both see isNeedCheck as true and post the checks twice;
     * the flag is cleared before posting. For example, if the robot is connected during setUpData,
     * the checks are posted then. The later online event from updateCameraStatus then finds the
     * flag false and does nothing.
     */
    private synchronized void initInformation() {
        if (Global.getInstance().getSsudpClient().isConnected && isNeedCheck) {
            isNeedCheck = false;
            handler.post(RobotInfo_Update_runnable);
        }
    }

    /**
     * 查询机器人信息
     */
    public void CheckRobotVersionInfo() {
        // Delegates to Constent with no callback, so this screen does not use the result.
        Constent.CheckRobotVersionInfo(MainActivity.this, null);
    }

    /**
     * 检查机器人是否需要升级
     */
    private void checkRobotUpdate() {

        // Skipped unless DataUtils reports that a robot update check is due. A reply without
        // "Error" stores the check time through setCheckRobotUpdateTime, even when no update is
        // offered.
        if (DataUtils.needCheckRotBootUpdate(MainActivity.this)) {
            PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.CHECK_REMOTE_UPDATE_ROBOT,
                    new PrivateUdpSend.RequestListener() {
                        @Override
                        public void onComplete(PrivateUdpRecv pr) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                            }
                            if (!pr.getMsg().contains("Error")) {
                                DataUtils.setCheckRobotUpdateTime(MainActivity.this);
                                System.out.println("查询机器人升级" + pr);
                                robotUpdateMD = Constent.EXTRACT_UPDATE_ROBOT(pr.getMsg());
                                // Only a needUpate value of exactly "1" offers the update; the
                                // model is tagged UPDATE_ROBOT before the dialog is built.
                                if (robotUpdateMD.getNeedUpate().equals("1")) {
                                    robotUpdateMD.setUpdatetype(Constent.UPDATE_ROBOT);
                                    showUpdateDialog(robotUpdateMD);
                                }
                            }
                        }
                    });
            privateQueueModel.addRequest(privateUDP);
        }
    }

    /**
     * 机器人升级提示
     */
    private void showUpdateDialog(final RobotUpdateMD info) {
        // Shows the version number, notes and date separated by blank lines. Update now leads to a
        // second confirmation in showUpdateMsgDialog rather than starting the update, and Cancel
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Update));
        String message;
        message = info.getVersionNumber() + "\n\n"
                + info.getVersionNote() + "\n\n" + info.getDate();
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.Update_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showUpdateMsgDialog();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 通知机器人开始升级
     */
    private void beginUpdate() {
        // The wait dialog is shown after queuing, and the callback closes it whatever the reply.
        PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.BEGIN_REMOTE_UPDATE_ROBOT,
                new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv pr) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                    }
                });
        privateQueueModel.addRequest(privateUDP);
        mAlertDialog.show();

    }

    /**
     * 提示升级
     */
    protected void showUpdateMsgDialog() {
        // Second confirmation; only its OK button sends the begin-update command through
        // beginUpdate.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
        dialog.setTitle(getString(R.string.Note));
        dialog.setMessage(getString(R.string.update_robot_tip_robotUpdate));
        dialog.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        beginUpdate();
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public void onBackPressed() {
        // Double press to exit. The first press shows a tip and sets the counter, and a second
        // press within 1500 ms finishes the activities, stops FloatingWindowService and ends the
        // process. For example, presses 1000 ms apart exit, while presses 2000 ms apart each show
        // the tip again.
        if (pressBackKeyTimer == 0) {
            Toast.makeText(this, R.string.app_exit_tip, Toast.LENGTH_SHORT).show();
            pressBackKeyTimer++;
            exitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's thread. cancel() ends only this task, leaving exitTimer
                    // usable for the next first press.
                    pressBackKeyTimer = 0;
                    cancel();
                }
            }, 1500);

        } else {
            RoobotApplication.finishActivity();
            Intent intent = new Intent(this, FloatingWindowService.class);
            stopService(intent);
            // System.exit ends the whole process, so nothing after this line runs.
            System.exit(0);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result to the view, so the view keeps or drops the rest of the
        // touch stream based on it.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Must stay true: returning false at ACTION_DOWN makes onTouch drop the gesture, and
        // onFling would never fire.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The axis with the larger movement picks the command, and ties go to the vertical branch.
        // For example, from (100,200) to (300,250), dx is 200 and dy is 50, so the swipe is
        // horizontal, and dx > 0 sends PTZ_CONTROL_TURNHEAD_RIGHT.
        if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
            if (e2.getX() - e1.getX() > 0) {
                //左向右滑动
                PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.PTZ_CONTROL_TURNHEAD_RIGHT,
                        new PrivateUdpSend.RequestListener() {
                            @Override
                            public void onComplete(PrivateUdpRecv pr) {
                                if (mAlertDialog != null) {
                                    mAlertDialog.dismiss();
                                }
                                if (!pr.getMsg().contains("Error")) {
                                    // An "NG" reply means the robot refused the motion and gets
                                    // the battery-mode toast; any other non-error reply plays the
                                    // matching animation. All four swipe branches and onShake
                                    // follow this rule.
                                    if (pr.getMsg().equals("NG")) {
                                        Toast.makeText(MainActivity.this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                                    } else {
                                        setAnimation(R.drawable.turn_right);
                                    }
                                }
                            }
                        });
                privateQueueModel.addRequest(privateUDP);
                mAlertDialog.show();
            } else {
                //右向左滑动
                PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.PTZ_CONTROL_TURNHEAD_LEFT,
                        new PrivateUdpSend.RequestListener() {
                            @Override
                            public void onComplete(PrivateUdpRecv pr) {
                                if (mAlertDialog != null) {
                                    mAlertDialog.dismiss();
                                }
                                if (!pr.getMsg().contains("Error")) {
                                    if (pr.getMsg().equals("NG")) {
                                        Toast.makeText(MainActivity.this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                                    } else {
                                        setAnimation(R.drawable.turn_left);
                                    }
                                }
                            }
                        });
                privateQueueModel.addRequest(privateUDP);
                mAlertDialog.show();
            }
        } else {
            // Screen y grows downward, so a positive dy is a downward swipe and sends
            // PTZ_CONTROL_BLINKEYELID; an upward swipe sends PTZ_CONTROL_TURNEYE.
            if (e2.getY() - e1.getY() > 0) {
                //上往下滑动
                PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.PTZ_CONTROL_BLINKEYELID,
                        new PrivateUdpSend.RequestListener() {
                            @Override
                            public void onComplete(PrivateUdpRecv pr) {
                                if (mAlertDialog != null) {
                                    mAlertDialog.dismiss();
                                }
                                if (!pr.getMsg().contains("Error")) {
                                    if (pr.getMsg().equals("NG")) {
                                        Toast.makeText(MainActivity.this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                                    } else {
                                        setAnimation(R.drawable.turn_eyelid);
                                    }
                                }
                            }
                        });
                privateQueueModel.addRequest(privateUDP);
                mAlertDialog.show();
            } else {
                //下往上滑动
                PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.PTZ_CONTROL_TURNEYE,
                        new PrivateUdpSend.RequestListener() {
                            @Override
                            public void onComplete(PrivateUdpRecv pr) {
                                if (mAlertDialog != null) {
                                    mAlertDialog.dismiss();
                                }
                                if (!pr.getMsg().contains("Error")) {
                                    if (pr.getMsg().equals("NG")) {
                                        Toast.makeText(MainActivity.this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                                    } else {
                                        setAnimation(R.drawable.turn_eye);
                                    }
                                }


                            }
                        });
                privateQueueModel.addRequest(privateUDP);
                mAlertDialog.show();
            }
        }
        // Returns false whichever command was sent, and the detector passes this back as its
        // result for the up event.
        return false;
    }

    /***
     * 播放动画
     * @param resid 动画资源id
     */
    private void setAnimation(int resid) {
        // Plays the animation resource on hugo_anim_dance. Both Runnable arguments are empty, so
        // nothing extra runs around the animation.
        MyAnimationDrawable.animateRawManuallyFromXML(resid, hugo_anim_dance, new Runnable() {

            @Override
            public void run() {
            }
        }, new Runnable() {
            @Override
            public void run() {


            }
        });
    }

    @Override
    public void onShake() {
        // Buzzes the phone as feedback, then sends PTZ_CONTROL_SHAKE_HEAD and plays turn_round on
        // an accepted reply.
        startVibrato();
        PrivateUdpSend privateUDP = new PrivateUdpSend(MainActivity.this, Constent.PTZ_CONTROL_SHAKE_HEAD,
                new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv pr) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                        if (!pr.getMsg().contains("Error")) {
                            if (pr.getMsg().equals("NG")) {
                                Toast.makeText(MainActivity.this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                            } else {
                                setAnimation(R.drawable.turn_round);
                            }
                        }
                    }
                });
        privateQueueModel.addRequest(privateUDP);
        mAlertDialog.show();
    }

    public void startVibrato() {
        // The first value is the delay before starting, then on and off times alternate: wait 500
        // ms, buzz 200 ms, pause 500 ms, buzz 200 ms. The -1 means the pattern does not repeat.
        mVibrator.vibrate(new long[]{500, 200, 500, 200}, -1);      //震动2次
    }


    private void initTitle() {

    }

}
