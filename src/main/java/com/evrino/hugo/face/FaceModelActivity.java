/*
 * Shows the face photos stored on the device for the current album user in a grid and lets the
 * user add new photos or delete selected ones. On resume, initGlink binds to the shared SSUDP
 * client and initDatas lists the remote album folder over SSUDPFtp; mGetFileName fills remote_list
 * and remote_list_name one entry per callback, and myHandler refreshes the grid on the UI thread.
 * Deletion is a round trip: deleteImg sends a remove request, and the device's JSON reply arrives
 * through mOnStreamRecvedListener, is posted to myHandler and handled in messageProcess. That
 * method deletes the local copies and lists the folder again. onPause undoes what onResume set up.
 */
package com.evrino.hugo.face;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.face.adapter.FacePhotoAdapter;
import com.evrino.hugo.face.camera.FaceMobileCameraActivity;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.face.util.FaceImgDownLoader;
import com.evrino.hugo.look.modul.DownloadMD;
import com.evrino.hugo.view.ActionSheetDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

public class FaceModelActivity extends Activity implements View.OnClickListener, FacePhotoAdapter.selectCountListener {
    // Handler message codes
    private static final int MSG_DOWNLOAD_PROGRESS = 8;
    /**
     * Codes for myHandler; MSG_JSON_DATA reuses FaceConstent.FACE_REG_FLAG, so it must stay
     * distinct from the other codes here.
     */
    private static final int MSG_UPDATE_LIST_VIEW = 9;
    private static final int MSG_ALL_DATA = 16;
    private static final int MSG_INVALIDE = 17;
    private static final int MSG_JSON_DATA = FaceConstent.FACE_REG_FLAG;
    // Stream type carrying a private JSON message from the device
    private static final int STREAM_TYPE_CUSTOM_MSG = SSUDPConst.TAGID_CMD_FACE_MANAGE;

    private ImageView left_img;
    private TextView center_title, back_title;
    private ImageView img_right;
    private LinearLayout layout_left;
    private GridView gridView_photo;
    private FacePhotoAdapter mAdapter;
    private TextView tv_select_count, tv_select_delete, tv_showtips, tv_left, tv_use, tv_initFail;
    private RelativeLayout layout_select_bottom_2;
    private LinearLayout ly_noresources;
    private Button btn_add;
    private String newPathName = "";
    /**
     * Remote root of the album folders; initDatas appends "/" plus the album user id to it to get
     * newPathName.
     */
    private String pathName = "/mnt/UDISK/facerec/album/jpg";
    private int deep = 0;
    private boolean isFtping = false;
    private boolean isExit = false;
    /**
     * Files of the album folder, in listing order; remote_list_name holds their names at the same
     * indices, so a grid position indexes both.
     */
    private List<DownloadMD> remote_list = new ArrayList<DownloadMD>();
    private List<String> remote_list_name = new ArrayList<String>();
    private int ftpprogress = 0;
    /**
     * Set by MSG_ALL_DATA and read by the 5 s timeout in initDatas to decide whether to show
     * tv_initFail.
     */
    private boolean init_data_complete = false;
    /**
     * Runs on the UI thread, so the FTP and stream callbacks post here instead of touching views
     * or the adapter directly.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_INVALIDE:
                    tv_initFail.setVisibility(View.VISIBLE);
                    break;

                // Sent once the listing ends: shows the grid when there are files and updates the
                // count text. btn_add is shown only outside edit mode and below
                // FaceConstent.MAX_SIZE.
                case MSG_ALL_DATA:
                    mAdapter.notifyDataSetChanged();
                    // Removes any queued failure message; the pending timeout runnable still runs
                    // but does nothing once init_data_complete is true.
                    myHandler.removeMessages(MSG_INVALIDE);
                    init_data_complete = true;
                    tv_initFail.setVisibility(View.GONE);
                    tv_use.setText(remote_list.size() + " " + getString(R.string.pic));
                    if (remote_list.size() > 0) {
                        tv_showtips.setVisibility(View.GONE);
                        img_right.setVisibility(View.VISIBLE);
                        gridView_photo.setVisibility(View.VISIBLE);

                    }
                    if (!mAdapter.isAlowSelected()) {
                        if (mAdapter.getCount() < FaceConstent.MAX_SIZE) {
                            btn_add.setVisibility(View.VISIBLE);
                        } else {
                            btn_add.setVisibility(View.GONE);
                        }
                    }
                    break;
                case MSG_UPDATE_LIST_VIEW:
                    while (remote_list.size() > 0) {
                        remote_list.remove(0);
                    }
                    mAdapter.notifyDataSetChanged();
                    ssudpFtp.lsdir(newPathName, mGetFileName);
                    break;
                // Copies ftpprogress onto each list entry whose name and size both match
                // downloadMD, then redraws the grid.
                case MSG_DOWNLOAD_PROGRESS:
                    for (int i = 0; i < remote_list.size(); i++) {
                        if (downloadMD != null) {
                            if (downloadMD.getFilename().equals(remote_list.get(i).getFilename()) && downloadMD.getFilesize() == remote_list.get(i).getFilesize()) {
                                remote_list.get(i).setProcess(ftpprogress);
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();

                    break;
                case MSG_JSON_DATA:
                    messageProcess(msg);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    DownloadMD downloadMD;
    private SSUDPFtp ssudpFtp;
    /**
     * get filelist by listdir
     */
    private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener() {
        @Override
        public void getFileName(int result, SSUDPFtp.FileAttrib fileAttrib) {
            if (result == 0 && fileAttrib != null) {
                DownloadMD downloadmd = new DownloadMD();
                downloadmd.setFilename(fileAttrib.name);
                downloadmd.setDeep(deep);
                if (fileAttrib.isdir == 1) {
                    downloadmd.setIsdir("yes");
                } else {
                    downloadmd.setIsdir("no");
                }
                downloadmd.setFilesize(fileAttrib.fsize);
                downloadmd.setCtime(fileAttrib.ctime);
                downloadmd.setIsChecked("no");
                downloadmd.setIsDownloading("no");
                downloadmd.setProcess(0);

                // Keeps only regular files: ".." and directories never reach the grid.
                if (!downloadmd.getFilename().equals("..")) {
                    if (downloadmd.getIsdir().equals("no")) {
                        remote_list.add(downloadmd);
                        remote_list_name.add(downloadmd.getFilename());
                    }
                }
            }
            // The null entry is the end marker, so the grid refresh and the isFtping reset happen
            // exactly once per listing.
            if (fileAttrib == null) {
                myHandler.sendEmptyMessage(MSG_ALL_DATA);
                isFtping = false;
            }
            // Runs on every callback, so faRegModul ends up with the full name list only after the
            // final call.
            faRegModul.setPhoto_use_id(remote_list_name);
        }
    };
    private SSUDPClient mCLient;
    private FaceRegModul faRegModul;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * Registered for all clients in the group; the identity check drops streams from any client
     * other than mCLient.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient ssudpClient) {
            if (ssudpClient != mCLient) {
                return;
            }

            if (ssudpClient.stream.type == STREAM_TYPE_CUSTOM_MSG) {

                // The length is the int read from the first 4 bytes, shifted right by 8; the JSON
                // text starts at byte 4. For example, a read value of 0x00012A00 gives 0x12A = 298
                // bytes.
                int nSendLen = JCType.byte2int(ssudpClient.stream.buffer, 0);
                nSendLen = nSendLen >> 8;

                Message msg = Message.obtain();
                msg.what = MSG_JSON_DATA;
                Bundle bundle = new Bundle();
                msg.setData(bundle);
                // Adding to the bundle after setData still works, because setData stores the same
                // Bundle object.
                bundle.putString("result", new String(ssudpClient.stream.buffer, 4, nSendLen));
                myHandler.sendMessage(msg);
            }
        }
    };

    PrivateUdpQueue privateQueueModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_modul_activity);
        initTitle();
        initView();
        initEvent();

    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("FaceModelActivity onStart");
    }

    /**
     * Handles only rm_response. For each removed name it deletes the local cached file, then lists
     * the remote folder again so the grid matches the device.
     */
    private void messageProcess(Message msg) {
        if (msg.what == MSG_JSON_DATA) {
            String result = msg.getData().getString("result");
            try {
                JSONObject jsonObject = new JSONObject(result);
                String cmd = jsonObject.getString("cmd");

                if (cmd.equals(FaceConstent.rm_response)) {

                    List<String> photoNames = FaceConstent.extract_rm_response(jsonObject);
                    for (int i = 0; i < photoNames.size(); i++) {
                        String photoName = photoNames.get(i);
                        File file = new File(localPath(photoName));

                        // The file is deleted only if it is a regular file whose canonical path
                        // lies under the album's local folder, so a name containing ".." cannot
                        // reach files outside it.
                        if (file.exists() && file.isFile() && isInsideFolder(file, localPath(""))) {
                            file.delete();
                        }

                    }
                    initDatas();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Must run before initDatas and localPath, which use ssudpFtp and mCLient; onResume calls it
     * each time because onPause destroys ssudpFtp and unregisters the listener.
     */
    private void initGlink() {
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        ssudpFtp = new SSUDPFtp(Global.getInstance().getSsudpClient());
        mCLient = Global.getInstance().getSsudpClient();
        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        img_right = (ImageView) findViewById(R.id.img_right);
        center_title = (TextView) findViewById(R.id.center_title);
        center_title.setText(getResources().getString(R.string.face_title_photo));
        back_title = (TextView) findViewById(R.id.back_title);
        back_title.setText(getString(R.string.back));
        img_right.setImageResource(R.drawable.ic_settings);
        back_title.setVisibility(View.INVISIBLE);
        left_img.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.GONE);

    }

    private void initView() {
        gridView_photo = (GridView) findViewById(R.id.gridView_photo);
        layout_select_bottom_2 = (RelativeLayout) findViewById(R.id.layout_select_bottom_2);
        tv_select_count = (TextView) findViewById(R.id.tv_select_count);
        tv_initFail = (TextView) findViewById(R.id.tv_initFail);
        tv_select_delete = (TextView) findViewById(R.id.tv_select_delete);
        tv_showtips = (TextView) findViewById(R.id.tv_showtips);
        tv_showtips.setMovementMethod(ScrollingMovementMethod.getInstance());
        ly_noresources = (LinearLayout) findViewById(R.id.ly_noresources);
        btn_add = (Button) findViewById(R.id.btn_add);
        tv_use = (TextView) findViewById(R.id.tv_use);
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_left.setText(FaceConstent.MAX_SIZE + " " + getString(R.string.pic));
    }

    /**
     * Rebuilds the adapter over remote_list, clears both lists and starts an asynchronous listing.
     * If no MSG_ALL_DATA arrives within 5 s, MSG_INVALIDE shows tv_initFail, which the user can
     * tap to retry.
     */
    private void initDatas() {
        faRegModul = Global.getInstance().getFaceRegModul();
        newPathName = pathName + "/" + faRegModul.getAlbum_userid();
        System.out.println(faRegModul + "--------" + faRegModul.getAlbum_userid());
        System.out.println("FaceModelActivity onCreate");
        System.out.println("initDatas-------------");
        System.out.println(newPathName);
        // Passes the shared remote_list, so the clear below and the later adds by mGetFileName
        // show up in the grid after notifyDataSetChanged.
        mAdapter = new FacePhotoAdapter(FaceModelActivity.this, remote_list, newPathName);
        gridView_photo.setAdapter(mAdapter);
        init_data_complete = false;
        remote_list.clear();
        remote_list_name.clear();
        ssudpFtp.lsdir(newPathName, mGetFileName);
        myHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!init_data_complete) {
                    myHandler.sendEmptyMessage(MSG_INVALIDE);
                }

            }
        }, 5 * 1000);

    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        img_right.setOnClickListener(this);
        tv_initFail.setOnClickListener(this);
        tv_select_delete.setOnClickListener(this);
        btn_add.setOnClickListener(this);
    }

    /**
     * Maps a remote name to its local copy by dropping the first 10 characters of newPathName. For
     * example, with user id "u1", "/mnt/UDISK/facerec/album/jpg/u1" becomes
     * "/facerec/album/jpg/u1", which is appended to the client's user path, then "/" and the file
     * name.
     */
    private String localPath(String filename) {
        String path = FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid) + newPathName.substring(10) + "/" + filename;
        return path;
    }

    private boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters the listener and destroys ssudpFtp; onResume recreates both, so listings and
     * device replies are handled only while the activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        isExit = true;
        FaceImgDownLoader.getInstance().exit();
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        ssudpFtp.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("FaceModelActivity onResume");
        initGlink();
        initDatas();
        isExit = false;

    }

    /**
     * Phone Mode goes through the camera permission check before opening the phone camera; Hugo
     * Mode opens FaceRegisterActivity directly.
     */
    public void showChoiseDialog() {
        new ActionSheetDialog(FaceModelActivity.this).builder().setTitle("Capture Mode")
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("Phone Mode", ActionSheetDialog.SheetItemColor.Green, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        CameraPermission();

                    }
                }).addSheetItem("Hugo Mode", ActionSheetDialog.SheetItemColor.Green, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                StartMoorebot();
            }
        }).show();
    }

    /**
     * Sends method 0 to the device first, then passes faRegModul to FaceRegisterActivity.
     */
    private void StartMoorebot() {
        RegestMethod(0);
        Intent intent = new Intent();
        intent.setClass(FaceModelActivity.this, FaceRegisterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("faRegModul", faRegModul);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends method 1 to the device first, then opens the phone camera screen with faRegModul and
     * isNew set to true.
     */
    private void StartCamera() {
        RegestMethod(1);
        Intent intent = new Intent();
        intent.setClass(this, FaceMobileCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("faRegModul", faRegModul);
        bundle.putBoolean("isNew", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sets the request JSON on the shared client that Global provides, the same client initGlink
     * stores in mCLient.
     */
    private void RegestMethod(int method) {
        Global.getInstance().getSsudpClient().setFaceRegJson(FaceConstent.reg_metohd_request(method));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                this.finish();
                break;
            case R.id.img_right:
                selectImg();
                break;
            case R.id.tv_select_delete:
                // Delete does nothing when no photo is selected.
                Set<String> set = mAdapter.getmSeletedImg();
                if (set.size() > 0) {
                    deleteImg(set);
                }
                break;
            case R.id.tv_initFail:
                initDatas();
                tv_initFail.setVisibility(View.GONE);
                break;
            case R.id.btn_add:
                showChoiseDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the adapter's edit mode: entering it shows the delete bar and hides btn_add; leaving
     * it restores the settings icon and shows btn_add again if there is room below MAX_SIZE.
     */
    private void selectImg() {
        if (!mAdapter.isAlowSelected()) {
            mAdapter.openEdit();
            img_right.setImageResource(R.drawable.ic_img_success_white);
            layout_select_bottom_2.setVisibility(View.VISIBLE);
            btn_add.setVisibility(View.GONE);

        } else {
            mAdapter.closeEdit();
            img_right.setImageResource(R.drawable.ic_settings);
            layout_select_bottom_2.setVisibility(View.GONE);
            if (mAdapter.getCount() < FaceConstent.MAX_SIZE) {
                btn_add.setVisibility(View.VISIBLE);
            } else {
                btn_add.setVisibility(View.GONE);
            }
        }
        tv_select_count.setText("" + mAdapter.getmSeletedImg().size());
    }

    /**
     * Below API 23 there is no runtime permission, so usability is tested by opening the camera;
     * from API 23 the system asks, and onRequestPermissionsResult continues the flow.
     */
    public void CameraPermission() {
        if (Build.VERSION.SDK_INT < 23) {
            if (cameraIsCanUse()) {
                StartCamera();
            } else {
                Toast.makeText(this, "No camera permission!", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                StartCamera();
            }
        }

    }

    /**
     * Returns false if opening the camera or reading and writing its parameters throws; a camera
     * that was opened is always released before returning.
     */
    public boolean cameraIsCanUse() {
        boolean isCanUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters;
            mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            isCanUse = false;
        }

        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
                return isCanUse;
            }
        }
        return isCanUse;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartCamera();
            } else {
                Toast.makeText(this, "No camera permission!", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Copies the selection into a list for rm_request. The local files and the grid are updated
     * only when the device's rm_response arrives in messageProcess, not here.
     */
    private void deleteImg(Set<String> set) {
        List<String> data = new ArrayList<String>();
        for (String item : set) {
            data.add(item);
        }
        if (data.size() > 0) {
            mCLient.setFaceRegJson(FaceConstent.rm_request(faRegModul, data));
        } else {
            initDatas();
        }
        // Clears the set that was passed in and resets the count shown to 0.
        set.clear();
        tv_select_count.setText("" + set.size());
    }

    @Override
    public void selectSet(Set set) {
        tv_select_count.setText("" + set.size());
    }

    /**
     * Opens the preview at the tapped position with the local album folder and the name list; the
     * preview builds each file path as rootDir plus a name.
     */
    @Override
    public void clickItem(int position) {
        String imgpath = localPath(mAdapter.getItem(position).getFilename());
        System.out.println(imgpath);
        Intent intent = new Intent();
        intent.setClass(FaceModelActivity.this, FacePreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("imgPos", position);
        bundle.putString("rootDir", FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid) + newPathName.substring(10) + "/");
        bundle.putSerializable("imgList", (Serializable) remote_list_name);

        intent.putExtras(bundle);
        startActivity(intent);
    }

}
