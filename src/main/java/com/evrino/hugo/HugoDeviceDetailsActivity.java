/*
 * Detail screen for the device held as the current client in Global. It shows the device's CID,
 * its serial from the local database, and the hardware and software versions fetched through the
 * shared private UDP queue. Removing the device asks for confirmation, sends an unbind request
 * over HTTP, and passes the result to mHandler. A successful unbind reaches exit, which deletes
 * the device's local data. exit then switches to the next device or, when none is left, tears down
 * global state and opens NetManagerActivity. checkRobotInfo and unbindMoorebot depend on
 * mAlertDialog from setUpView and on the queue and client set in initGlink.
 */
package com.evrino.hugo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.server.NetManagerActivity;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.database.DeviceList;
import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

public class HugoDeviceDetailsActivity extends BaseAppCompatActivity implements View.OnClickListener{

    private ImageView left_img;
    private TextView back_title;
    private TextView center_title;
    private TextView right_tv;
    private LinearLayout layout_left;

    private TextView hugo_sn_number;
    private TextView hugo_cid_number;
    private TextView hugo_hardware_version;
    private TextView hugo_software_version;
    private ImageView hugo_device_remove;

    /**
     * Receives results from the OkHttp callback thread: 291 for failures, 294 for a successful
     * unbind.
     */
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;

    /**
     * Shared singleton queue that carries the version request to the device.
     */
    private PrivateUdpQueue privateQueueModel;
    /**
     * Wait dialog shown during the version check and the unbind request. It is dismissed by their
     * results and in onDestroy.
     */
    private HubbleAlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_hugo_device_details);
    }

    @Override
    protected void setUpView() {
        // Created before anything else in view setup, since the version check and the unbind both
        // call show on it.
        mAlertDialog = new HubbleAlertDialog(this,getString(R.string.Please_wait));
        initView();
        initTitle();
        initEvent();
        initHandler();
    }
    private void initView(){
        hugo_sn_number	 = (TextView) findViewById(R.id.hugo_sn_number);
        hugo_cid_number  = (TextView) findViewById(R.id.hugo_cid_number);
        hugo_hardware_version	 = (TextView) findViewById(R.id.hugo_hardware_version);
        hugo_software_version	 = (TextView) findViewById(R.id.hugo_software_version);
        hugo_device_remove	 = (ImageView) findViewById(R.id.hugo_device_remove);
    }
    private void initHandler(){
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // The wait dialog is dismissed before the message dialog appears, so the two
                    // never overlap.
                    case 291: //失败
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                        showDialog((String) message.obj);
                        break;
                    case 294: //删除请求成功
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                        exit();
                        break;
                }
            }
        };
    }
    /**
     * The CID is read from Global before anything else, because the current client in Global is
     * replaced later in this method. The user folder named by that CID is deleted, and the device
     * is unbound from DeviceList.
     */
    private void exit(){
        String strcid = Global.getInstance().getSsudpClient().clientCfg.strcid;
        FilePathManager.deleteUsrFolder(Global.getInstance().getSsudpClient().clientCfg.strcid);
        DeviceList.getInstance().unbindDevice(this,strcid);

        // If devices remain, the first client in SSUDPClientGroup becomes current and is saved as
        // the default camera id. Its version info is then checked.
        if (DeviceList.getInstance().devices.size() > 0 ) {
            Global.getInstance().setSsudpClient(SSUDPClientGroup.clientArrayList.get(0)); //如果还有其他设备，就默认取出列表中第一个。
            DataUtils.add_DefaultCamStrcid(this,Global.getInstance().getSsudpClient().clientCfg.strcid);

            Constent.CheckRobotVersionInfo(this,mAlertDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle("Note");
            // The message shows the CID of the device just switched to, not the removed one.
            builder.setMessage("Hugo has been removed. Now switching to another hugo device. "+"("+Global.getInstance().getSsudpClient().clientCfg.strcid+")");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.show();

        }else{
            // With no devices left, global state is destroyed, the activities tracked by
            // RoobotApplication are finished, and the network setup screen is opened.
            Global.getInstance().destroyGlobal();
            Intent intent = new Intent();
            RoobotApplication.finishActivity();
            intent.setClass(this,NetManagerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Unlike HelloActivity's version, OK only closes the dialog, leaving the user on this screen.
     */
    private void showDialog(String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(response);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        back_title = (TextView) findViewById(R.id.back_title);
        center_title = (TextView) findViewById(R.id.center_title);
        right_tv = (TextView) findViewById(R.id.right_tv);

        // The back arrow stays visible while the back text stays hidden. Tapping layout_left
        // finishes the screen.
        left_img.setVisibility(View.VISIBLE);
        back_title.setText(getResources().getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);
        center_title.setText(getString(R.string.setting_device_details_title));

        layout_left = (LinearLayout) findViewById(R.id.layout_left);
    }

    private void initEvent() {
        hugo_device_remove.setOnClickListener(this);
        layout_left.setOnClickListener(this);
    }

    @Override
    protected void setUpData(Bundle intentArgs) {
        // initGlink must run first, because checkRobotInfo uses privateQueueModel. The serial
        // comes from the database row for the current CID, under the key "robotSN".
        initGlink();
        checkRobotInfo();
        hugo_cid_number.setText(Global.getInstance().getSsudpClient().clientCfg.strcid);
        DeviceHelper deviceHelper = new DeviceHelper(this);
        Map result = deviceHelper.getDevicesItem(Global.getInstance().getSsudpClient().clientCfg.strcid);
        hugo_sn_number.setText((String) result.get("robotSN"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hugo_device_remove:
                showAlertDialog();
                break;
            case R.id.layout_left:
                finish();
                break;
        }
    }
    /**
     * Confirmation step: only Yes calls unbindMoorebot. No just closes the dialog.
     */
    private void showAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(getString(R.string.device_details_remove_tips1));
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unbindMoorebot();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the wait dialog, looks up the current device's serial, and posts it with the session
     * token header to the unbind endpoint. A successful extracted response sends 294, and any
     * other outcome sends 291 with a message.
     */
    private void unbindMoorebot(){
        mAlertDialog.show();
        DeviceHelper deviceHelper = new DeviceHelper(this);
        Map result = deviceHelper.getDevicesItem(Global.getInstance().getSsudpClient().clientCfg.strcid);

        FormBody.Builder formBuider = new FormBody.Builder()
                .add("robotSN", (String) result.get("robotSN"));

        Request request = new Request.Builder()
                .url(ServerConstent.baseURL+"/unbindRobot")
                .addHeader("ROBOT-AUTHORIZATION", Global.getInstance().getToken())
                .post(formBuider.build())
                .build();

        // These callbacks run off the main thread, so they only build messages and let mHandler
        // touch the UI.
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
                ServerRespond respond = ServerConstent.Extract_Server_Response(response);
                if (respond.isSuccess()) {
                    Message message = new Message();
                    message.what = 294;
                    message.obj = respond.getMsg();
                    mHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 291;
                    message.obj = respond.getMsg();
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    private void checkRobotInfo(){
        // When the reply arrives, the wait dialog is dismissed. A reply containing "Error", or one
        // that parses to null, leaves both version fields unchanged. Otherwise the parsed map
        // supplies the "hardware" and "software" values.
        PrivateUdpSend request = new PrivateUdpSend(this, Constent.GET_ALEXA_VERSION_REQUEST(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv response) {
                if (mAlertDialog != null){
                    mAlertDialog.dismiss();
                }
                if (!response.getMsg().contains("Error")){
                    Map<String,String> result = Constent.GET_ALEXA_VERSION_RESPONSE(response.getMsg());
                    if (result != null) {
                        hugo_hardware_version.setText(result.get("hardware"));
                        hugo_software_version.setText(result.get("software"));
                    }
                }
            }
        });

        // The request is queued first and the wait dialog shown after. The completion listener
        // dismisses the dialog.
        privateQueueModel.addRequest(request);
        mAlertDialog.show();
    }
    /*******GLINK**********/

    private void initGlink(){
        // Takes the shared UDP queue and the OkHttp client already held in Global, so this screen
        // reuses the session client instead of building its own.
        privateQueueModel = PrivateUdpQueue.getInstance();
        mOkHttpClient = Global.getInstance().getOkHttpClient();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops a still-showing wait dialog from outliving its window when the
        // screen closes mid-request.
        super.onDestroy();
        if (mAlertDialog != null){
            mAlertDialog.dismiss();
        }
    }
}
