/*
 * Main "look" menu with four entries: photos, records, live monitoring and voice. Photos and
 * records open their screens directly. Monitor and voice first need a connected client from
 * Global, then send a mute query through the shared PrivateUdpQueue. The reply decides whether to
 * navigate or show a mute toast. On Android O and later, monitoring also checks the
 * picture-in-picture app op. If it is denied, a dialog can open the system settings, and
 * onActivityResult rechecks the op under request code 1111. The voice entry is made visible only
 * when the stored software version for the default camera reaches ROBOT_VERSION_030313.
 */
package com.evrino.hugo.look;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.util.MessageEvent;
import com.evrino.hugo.view.HubbleAlertDialog;

import org.greenrobot.eventbus.EventBus;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;

public class LookMainActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Singleton queue set in initGlink; every mute request in CheckRobotMute is added to it.
     */
    PrivateUdpQueue privateQueueModel;

    Button btn_look_photos;
    Button btn_look_record;
    Button btn_look_moniter;

    private LinearLayout ly_look_photos, ly_look_voice;
    private LinearLayout ly_look_record;
    private LinearLayout ly_look_moniter;

    private TextView hugo_gallery_date;
    private ImageView img_right;
    private LinearLayout layout_left;
    private TextView center_title;
    private ImageView left_img;
    private TextView back_title;

    /**
     * Wait dialog shown while a mute query is pending and dismissed in the reply callback.
     */
    private HubbleAlertDialog mAlertDialog;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_look_main);
    }

    @Override
    protected void setUpView() {
        // initGlink runs first so the queue exists before any click. initEvent runs last because
        // it attaches listeners to views found in initView.
        initGlink();
        initTitle();
        initView();
        initEvent();
    }

    private void initGlink() {
        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        back_title = (TextView) findViewById(R.id.back_title);

        img_right = (ImageView) findViewById(R.id.img_right);
        hugo_gallery_date = (TextView) findViewById(R.id.hugo_gallery_date);

        left_img.setVisibility(View.VISIBLE);
        back_title.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.GONE);

        back_title.setText(getResources().getString(R.string.back));
        hugo_gallery_date.setText(Global.getInstance().getRobotTime());
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        ly_look_photos.setOnClickListener(this);
        ly_look_record.setOnClickListener(this);
        ly_look_moniter.setOnClickListener(this);
        ly_look_voice.setOnClickListener(this);
    }

    private void initView() {
        // Created here so CheckRobotMute can show it without building a new one each time.
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        btn_look_photos = (Button) findViewById(R.id.btn_look_photos);
        btn_look_record = (Button) findViewById(R.id.btn_look_record);
        btn_look_moniter = (Button) findViewById(R.id.btn_look_moniter);

        ly_look_photos = (LinearLayout) findViewById(R.id.ly_look_photos);
        ly_look_record = (LinearLayout) findViewById(R.id.ly_look_record);
        ly_look_moniter = (LinearLayout) findViewById(R.id.ly_look_moniter);
        ly_look_voice = (LinearLayout) findViewById(R.id.ly_look_voice);

        DeviceHelper helper = new DeviceHelper(this);
        // Version is read per device, keyed by the default camera id from DataUtils.
        int version = helper.getSoftVersion(DataUtils.get_DefaultCamStrcid(this));

        // Below that version the voice entry keeps whatever visibility the layout gives it.
        if (version >= Constent.ROBOT_VERSION_030313)
            ly_look_voice.setVisibility(View.VISIBLE);
    }

    /**
     * 检测机器人静音状态
     *
     * @param action
     * 1 监控
     * 2 语音
     */
    private void CheckRobotMute(final int action) {
        // Shown before the request is queued; onComplete dismisses it for every reply, error ones
        // included.
        mAlertDialog.show();
        PrivateUdpSend mute_send = new PrivateUdpSend(this, Constent.GET_MUTE_REQUEST(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(final PrivateUdpRecv privateUdpRecv) {
                if (mAlertDialog != null) mAlertDialog.dismiss();
                // A reply containing "Error" closes the dialog and does nothing else: no
                // navigation and no toast.
                if (!privateUdpRecv.getMsg().contains("Error")) {
                    // A result of 0 means not muted; any other value only shows the mute tip.
                    if (Constent.GET_MUTE_RESPONSE(privateUdpRecv.getMsg()) == 0) {
                        //未静音，继续原流程
                        Intent intent = new Intent();
                        // Callers in this class pass only 1 (monitor) or 2 (voice).
                        if (action == 1) {
                            intent.setClass(LookMainActivity.this, MonitorActivity.class);
                            intent.putExtra("voice", 0);
                            intent.putExtra("mic", 0);
                        } else if (action == 2) {
                            intent.setClass(LookMainActivity.this, VoiceActivity.class);
                            // Code 4 is posted on the default EventBus before VoiceActivity is
                            // started.
                            MessageEvent.Message message = new MessageEvent.Message();
                            message.setCode(4);
                            EventBus.getDefault().post(new MessageEvent(message));
                        }
                        startActivity(intent);
                    } else {
                        //提示静音中
                        Toast.makeText(LookMainActivity.this, getString(R.string.mute_tips), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The request is only queued here; navigation happens later, in onComplete.
        privateQueueModel.addRequest(mute_send);
    }

    @Override
    public void onClick(View view) {
        // Filled only for photos; the records screen gets an empty bundle.
        Bundle mBundle = new Bundle();
        switch (view.getId()) {
            case R.id.layout_left:
                // Unlike the history screen, back here just finishes, without starting
                // MonitorActivity.
                finish();
                break;
            case R.id.ly_look_photos:
                Intent intent1 = new Intent();
                intent1.setClass(LookMainActivity.this, PhotoWallActivity.class);
                mBundle.putBoolean("isVideo", false);  //查看照片
                intent1.putExtras(mBundle);
                startActivity(intent1);
                break;
            case R.id.ly_look_record:
                Intent intent2 = new Intent();
                intent2.setClass(LookMainActivity.this, RecordListActivity.class);
                intent2.putExtras(mBundle);
                startActivity(intent2);
                break;
            case R.id.ly_look_voice:
                // When the client is not connected, only a toast is shown and no request is sent.
                if (Global.getInstance().getSsudpClient().isConnected)
                    CheckRobotMute(2);
                else
                    Toast.makeText(LookMainActivity.this, getString(R.string.Hugo_disconnected), Toast.LENGTH_SHORT).show();
                break;
            case R.id.ly_look_moniter:
                if (Global.getInstance().getSsudpClient().isConnected) {
                    // The picture-in-picture check applies only from API 26. For example, on API
                    // 28 with the op denied, the dialog appears; on API 24, the mute check starts
                    // at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (canEnterPiPMode()) CheckRobotMute(1);
                        else showPermissionDialog();
                    } else CheckRobotMute(1);
                } else
                    Toast.makeText(LookMainActivity.this, getString(R.string.Hugo_disconnected), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public boolean canEnterPiPMode() {
        AppOpsManager appOpsMgr = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Outside a binder call, getCallingUid returns this process's own uid, so the op is
        // checked for this app. Only MODE_ALLOWED counts; default or ignored modes return false.
        final int mode = appOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                Binder.getCallingUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        // Not cancelable, so the user must choose OK (open settings) or Cancel (continue anyway).
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(getString(R.string.look_p_p_Mode_permission));
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the picture-in-picture settings for this package; 1111 is matched in
                // onActivityResult.
                Intent intent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1111);
            }
        })
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel still proceeds to monitoring without the permission.
                        CheckRobotMute(1);
                    }
                });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the app op is queried again. Still denied gives a
        // toast and no monitoring; allowed continues to the mute check.
        if (requestCode == 1111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!canEnterPiPMode())
                    Toast.makeText(LookMainActivity.this, R.string.pemission_tips2, Toast.LENGTH_SHORT).show();
                else
                    CheckRobotMute(1);
            }
        }
    }
}
