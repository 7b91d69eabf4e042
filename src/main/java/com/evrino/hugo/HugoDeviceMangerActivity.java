/*
 * Shows the robot currently chosen as default at the top and the other known devices in a swipe
 * list, each with a link status, and lets the user switch the default by tapping a row. On every
 * resume, initData rebuilds robot_list from DeviceList, sets each device's "camera_sts" from its
 * matching SSUDPClient's isConnected, and moves the stored default device out into currentClient.
 * setViewData then draws both parts. One Handler is registered once on every client in the group
 * to catch link events and patch the status in place. It is unregistered in onDestroy.
 */
package com.evrino.hugo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.evrino.hugo.adapter.RobotChangeListAdapter;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.database.DeviceList;
import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class HugoDeviceMangerActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private LinearLayout layout_left;
    private ImageView left_img;
    private TextView back_title;
    private TextView center_title;

    private RobotChangeListAdapter adapter;
    private SwipeMenuListView robotListView;
    /**
     * Device maps keyed by "strcid" and "camera_sts". initData replaces this list with a new one,
     * so the adapter is refreshed through setDataAndUpdateUI instead of relying on the list given
     * to its constructor.
     */
    private List<Map<String,Object>> robot_list = new ArrayList<Map<String,Object>>();
    private TextView tv_currentClient_cid;
    private ImageView img_currentClient_status;
    private TextView tv_noDevice;
    /**
     * The device map whose strcid equals the stored default. It is held outside robot_list, so its
     * status is updated apart from the list entries.
     */
    private Map currentClient;

    private SSUDPClientGroup ssudpClientGroup;
    private Handler handler;

    PrivateUdpQueue privateQueueModel;
    private HubbleAlertDialog mAlertDialog;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_hugo_device_manger);
    }

    @Override
    protected void setUpView() {
        // Created before initEvent because item clicks show this dialog and pass it on to the
        // version check.
        mAlertDialog = new HubbleAlertDialog(this,getString(R.string.Please_wait));
        initTitle();
        initView();
        initGlink();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so that connection or default changes made on other screens
        // appear when the user comes back.
        initData();
        setViewData();
    }

    private void initEvent() {
        robotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map device = robot_list.get(position);
                // Status is compared as display text against str_videoenable. A mismatch only
                // shows a toast, and the client switch below still runs.
                if(!device.get("camera_sts").equals(getString(R.string.str_videoenable))){
                    Toast.makeText(HugoDeviceMangerActivity.this, getResources().getString(R.string.setting_device_offline), Toast.LENGTH_SHORT).show();
                }
                // Matches the tapped row to a live client by strcid. That client becomes the
                // global client and the stored default, then the version check runs with the wait
                // dialog.
                for(SSUDPClient sudp: SSUDPClientGroup.clientArrayList){
                    if(sudp.clientCfg.strcid.equals(device.get("strcid"))){
                        mAlertDialog.show();
                        Global.getInstance().setSsudpClient(sudp);
                        DataUtils.add_DefaultCamStrcid(HugoDeviceMangerActivity.this,sudp.clientCfg.strcid);
                        Constent.CheckRobotVersionInfo(HugoDeviceMangerActivity.this, mAlertDialog);
                        // Reloads so the tapped device moves into the current slot and the
                        // previous default returns to the list.
                        initData();
                        setViewData();
                    }
                }
            }
        });

        layout_left.setOnClickListener(this);
    }

    private void initGlink() {
        // The no-argument Handler binds to the Looper of the thread running setUpView, the main
        // thread, so handleMessage may touch views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                byte[] decBuf;
                switch (msg.what) {
                    // decoded video frame
                    case SSUDPConst.SSUDP_MSG_STREAM:{
                        decBuf = bundle.getByteArray("stream");
                        // arg1 is a client index. Indices past the end of clientArrayList are
                        // ignored.
                        if(msg.arg1 >= SSUDPClientGroup.clientArrayList.size())
                            break;

                        int decLen = decBuf.length;
                        byte frameType = decBuf[0];

                        break;
                    }
                    // link status changed
                    case SSUDPConst.SSUDP_MSG_EVENT:{
                        // arg1 carries the index of the client whose link changed.
                        updateCameraStatus(msg.arg1);
                        break;
                    }
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };

        // Registers only the clients present at this moment. Clients added to the group later get
        // no handler from this activity.
        for(SSUDPClient sudp: SSUDPClientGroup.clientArrayList)
            sudp.registerMsgHandle(handler);

        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    /**
     * Reads the client's status text from getShowMsg and compares it with str_videoenable to
     * choose the wifi or offline icon.
     */
    private void updateCameraStatus(int index) {
        if(index >= SSUDPClientGroup.clientArrayList.size())
            return;

        SSUDPClient sudp = SSUDPClientGroup.clientArrayList.get(index);
        String linkStatus = sudp.getShowMsg(this);
        // The current device is not in robot_list, so only its map and header icon change here.
        // For any other client, every list entry with the same strcid is updated.
        if(sudp.clientCfg.strcid.equals(currentClient.get("strcid"))){
            currentClient.put("camera_sts",linkStatus);
            if(linkStatus.equals(getString(R.string.str_videoenable)))
                img_currentClient_status.setImageResource(R.drawable.ic_img_wifi_4);
            else
                img_currentClient_status.setImageResource(R.drawable.ic_img_offline);
        }else{
            for(int j=0;j<robot_list.size();j++){
                if(robot_list.get(j).get("strcid").equals(sudp.clientCfg.strcid)){
                    robot_list.get(j).put("camera_sts",linkStatus);
                    adapter.setDataAndUpdateUI(robot_list);
                }
            }

        }
    }

    private void initTitle(){
        left_img = findViewById(R.id.left_img);
        back_title = findViewById(R.id.back_title);
        center_title = findViewById(R.id.center_title);

        left_img.setVisibility(View.VISIBLE);
        back_title.setText(getResources().getString(R.string.back));
        // The back text is set but kept invisible, so only the arrow image shows.
        back_title.setVisibility(View.INVISIBLE);
        center_title.setText(getResources().getString(R.string.setting_device_manger_title));

        // The tap area that onClick handles to close the screen.
        layout_left = findViewById(R.id.layout_left);
    }

    private void initView() {
        robotListView = findViewById(R.id.RobotListView);
        adapter = new RobotChangeListAdapter(this,robot_list);
        robotListView.setAdapter(adapter);
        tv_currentClient_cid = findViewById(R.id.tv_currentClient_cid);
        img_currentClient_status = findViewById(R.id.img_currentClient_status);
        tv_noDevice = findViewById(R.id.tv_noDevice);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the same handler from whatever clients are in the group at destroy time.
        for(int i = 0; i< SSUDPClientGroup.clientArrayList.size(); ++i){
            SSUDPClientGroup.clientArrayList.get(i).unregisterMsgHandle(handler);
        }
    }

    /**
     * 加载数据
     */
    private void initData() {
        System.out.println("RobotListFragment initData..........");
        // A new list each call, but addAll copies references. The maps are the same objects
        // DeviceList holds, so the camera_sts values written below show there too.
        robot_list = new ArrayList<>();
        robot_list.addAll(DeviceList.getInstance().devices);
        ssudpClientGroup = SSUDPClientGroup.getInstance();
        for(int i = 0; i< ssudpClientGroup.clientCounts(); i++){
            SSUDPClient sudp = SSUDPClientGroup.clientArrayList.get(i);
            // Example: a connected client marks its device str_videoenable, and an unconnected one
            // marks it str_linkidle. Devices with no client keep whatever camera_sts they already
            // had.
            if(sudp.isConnected){
                for(Map<String,Object> device: robot_list){
                    if(device.get("strcid").equals(sudp.clientCfg.strcid)){
                        device.put("camera_sts",getString(R.string.str_videoenable));
                    }
                }
            }else{
                for(Map<String,Object> device: robot_list){
                    if(device.get("strcid").equals(sudp.clientCfg.strcid)){
                        device.put("camera_sts",getString(R.string.str_linkidle));
                    }
                }
            }
        }


        // Pulls the stored default device out of the list. With [A, B, C] and default B,
        // currentClient becomes B and the list becomes [A, C]. With no match, currentClient keeps
        // its earlier value.
        for(int j=0;j<robot_list.size();j++){
            if(robot_list.get(j).get("strcid").equals(DataUtils.get_DefaultCamStrcid(this))){
                currentClient  = robot_list.get(j);
                robot_list.remove(robot_list.get(j));
            }
        }



    }

    private void setViewData() {
        // Reads currentClient as left by initData.
        tv_currentClient_cid.setText((CharSequence) currentClient.get("strcid"));
        if(currentClient.get("camera_sts").equals(getString(R.string.str_videoenable)))
            img_currentClient_status.setImageResource(R.drawable.ic_img_wifi_4);
        else
            img_currentClient_status.setImageResource(R.drawable.ic_img_offline);
        // An empty list hides the list view and shows the no-device text instead.
        if(robot_list.size()==0){
            tv_noDevice.setVisibility(View.VISIBLE);
            robotListView.setVisibility(View.GONE);
        }else{
            tv_noDevice.setVisibility(View.GONE);
            robotListView.setVisibility(View.VISIBLE);
        }

        adapter.setDataAndUpdateUI(robot_list);
    }

    @Override
    public void onClick(View v) {
        // Only the back area is handled. Other ids fall through.
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            default:
                break;
        }
    }
}
