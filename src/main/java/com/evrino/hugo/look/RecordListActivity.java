/*
 * Lists the robot's recording folder over the shared SSUDP client and merges it with the phone's
 * copies for display. setUpView must run before setUpData, because initDatas needs ssudpFtp and
 * the progress dialog, and scanRecord needs the adapter. Listing and download callbacks arrive off
 * the UI thread and are posted to myHandler, which updates views. Three pieces of state are shared
 * between these paths: remote_record_list, total_record_list (the adapter's own list) and
 * downloadMD. Deletion sends one rm request through PrivateUdpQueue, then lists the folder again.
 */
package com.evrino.hugo.look;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.adapter.RecordAdapter;
import com.evrino.hugo.look.modul.RecordMD;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

/**
 * Lists the recordings the robot keeps (the ones the live screen's record button makes) together
 * with the copies already on the phone. A tap on a robot-only recording downloads it; a tap on a
 * copy on the phone plays it in Mp4FilePlayer. Edit mode deletes the selected recordings.
 */
public class RecordListActivity extends BaseActivity implements View.OnClickListener, RecordAdapter.selectCountListener {

    /**
     * Values stored in RecordMD.type. A tap on a REMOTE row downloads it, and the other two types
     * play from the phone path. A LOCAL row is deleted only on the phone.
     */
    private static final int RECORD_MD_TYPE_REMOTE = 1;
    private static final int RECORD_MD_TYPE_DOWNLOADED = 2;
    private static final int RECORD_MD_TYPE_LOCAL = 3;

    /**
     * Message codes handled by myHandler. They only need to differ from each other.
     */
    private static final int MSG_LIST_END = 16;
    private static final int MSG_LIST_TIMEOUT = 17;
    private static final int MSG_DOWNLOAD = 18;

    /**
     * Remote recording folder, beside the photo folder. substring(20) leaves "/camvideo", the
     * phone's recording folder under the user folder.
     */
    private String pathName = "/mnt/UDISK/sdmmc/usr/camvideo";

    private ListView lv_record;
    private RecordAdapter mAdapter;
    private RelativeLayout layout_select_bottom_2;
    private TextView tv_select_count, tv_initFail, tv_select_delete;
    private LinearLayout layout_left;
    private ImageView img_right;
    private ImageView left_img;
    private TextView hugo_gallery_date;
    private TextView back_title;

    /**
     * total_record_list is the list handed to the adapter in initView, so it is refilled in place
     * with clear/addAll and never replaced.
     */
    private List<RecordMD> remote_record_list = new ArrayList<>();
    private List<RecordMD> total_record_list = new ArrayList<>();
    /**
     * Reset to false at each listing start and set true on MSG_LIST_END. The timeout runnable
     * checks it before reporting failure.
     */
    private boolean init_data_complete = false;
    /**
     * The item being downloaded, or null. One download at a time.
     */
    private RecordMD downloadMD;

    private HubbleAlertDialog progressDialogHelper;
    private SSUDPFtp ssudpFtp;
    private SSUDPClient mCLient;
    private PrivateUdpQueue privateQueueModel;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.look_record_activity);
    }

    @Override
    protected void setUpView() {
        // Created before initDatas runs, which shows it.
        progressDialogHelper = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        initGlink();
        initTitle();
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initDatas();
    }

    private void initGlink() {
        // The client also supplies clientCfg.strcid, so each robot's recordings get their own
        // folder on the phone.
        mCLient = Global.getInstance().getSsudpClient();
        ssudpFtp = new SSUDPFtp(mCLient);
        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        img_right = (ImageView) findViewById(R.id.img_right);
        hugo_gallery_date = (TextView) findViewById(R.id.hugo_gallery_date);
        back_title = (TextView) findViewById(R.id.back_title);
        back_title.setText(getString(R.string.back));
        hugo_gallery_date.setText(Global.getInstance().getRobotTime());
        back_title.setVisibility(View.INVISIBLE);
        left_img.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.VISIBLE);
    }

    private void initView() {
        lv_record = (ListView) findViewById(R.id.lv_record);
        layout_select_bottom_2 = (RelativeLayout) findViewById(R.id.layout_select_bottom_2);
        tv_select_count = (TextView) findViewById(R.id.tv_select_count);
        tv_initFail = (TextView) findViewById(R.id.tv_initFail);
        tv_select_delete = (TextView) findViewById(R.id.tv_select_delete);
        mAdapter = new RecordAdapter(this, total_record_list);
        lv_record.setAdapter(mAdapter);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        img_right.setOnClickListener(this);
        tv_initFail.setOnClickListener(this);
        tv_select_delete.setOnClickListener(this);
    }

    /**
     * 获取远程录像列表, with a 5 s timeout as on the photo wall.
     */
    private void initDatas() {
        // Cleared first because mGetFileName appends one entry per callback.
        init_data_complete = false;
        remote_record_list.clear();
        ssudpFtp.lsdir(pathName, mGetFileName);
        progressDialogHelper.show();
        // The runnable is not cancelled on success. It posts MSG_LIST_TIMEOUT only if the
        // end-of-list message has not yet set the flag.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!init_data_complete) {
                    myHandler.sendEmptyMessage(MSG_LIST_TIMEOUT);
                }
            }
        }, 5000);
    }

    /**
     * Runs on the client thread: one call per entry, then one with a null attribute at the end.
     */
    private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener() {
        @Override
        public void getFileName(int code, SSUDPFtp.FileAttrib fileAttrib) {
            // Skips failed entries, directories and the parent entry "..". Each kept file starts
            // as REMOTE with 0 progress, and scanRecord may later upgrade it to DOWNLOADED.
            if (code == 0 && fileAttrib != null && fileAttrib.isdir != 1 && !fileAttrib.name.equals("..")) {
                RecordMD recordMD = new RecordMD();
                recordMD.setFilename(fileAttrib.name);
                recordMD.setFilesize(fileAttrib.fsize);
                recordMD.setDownloading(false);
                recordMD.setType(RECORD_MD_TYPE_REMOTE);
                recordMD.setProcess(0);
                remote_record_list.add(recordMD);
            }
            // scanRecord changes the adapter's data, so the merge is handed to the UI thread
            // instead of running here.
            if (fileAttrib == null) {
                myHandler.sendEmptyMessage(MSG_LIST_END);
            }
        }
    };

    /**
     * Called on the client thread during a download; the UI thread applies it (MSG_DOWNLOAD,
     * arg1 = cmd, arg2 = percent).
     */
    private SSUDPFtp.OnProgressChangeListener mOnProgressChange = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(int cmd, int value) {
            myHandler.obtainMessage(MSG_DOWNLOAD, cmd, value).sendToTarget();
        }
    };

    /**
     * A Handler built without a Looper binds to the thread that creates it. Here that is the
     * activity's main thread, so every case runs on the UI thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIST_END:
                    // The merge runs before the flag is set, so a timeout firing afterwards finds
                    // init_data_complete true and does nothing.
                    scanRecord();
                    if (progressDialogHelper != null) {
                        progressDialogHelper.dismiss();
                    }
                    myHandler.removeMessages(MSG_LIST_TIMEOUT);
                    init_data_complete = true;
                    tv_initFail.setVisibility(View.GONE);
                    break;
                case MSG_LIST_TIMEOUT:
                    if (progressDialogHelper != null) {
                        progressDialogHelper.dismiss();
                    }
                    // The previous list stays on screen. A tap on this text calls initDatas again.
                    tv_initFail.setVisibility(View.VISIBLE);
                    break;
                case MSG_DOWNLOAD:
                    downloadProgress(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private String localDir() {
        return FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid) + pathName.substring(20);
    }

    private String localPath(String fileName) {
        // For example, "a.mp4" becomes localDir() + "/a.mp4". This one path is used as the
        // download target, the player input and the deletion target.
        return localDir() + File.separator + fileName;
    }

    /**
     * Merges the remote list with the .mp4 files on the phone. A remote recording whose copy has
     * the same size is DOWNLOADED; a copy with another size is an unfinished download and is not
     * listed by itself. Phone files the robot no longer has are LOCAL. Newest name first.
     */
    private void scanRecord() {
        total_record_list.clear();
        List<RecordMD> local_record_list = new ArrayList<>();
        // listFiles returns null when the folder does not exist yet, which is the case before the
        // first download.
        File[] files = new File(localDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".mp4")) {
                    RecordMD recordMD = new RecordMD();
                    recordMD.setFilename(file.getName());
                    recordMD.setFilesize(file.length());
                    recordMD.setDownloading(false);
                    recordMD.setType(RECORD_MD_TYPE_LOCAL);
                    recordMD.setProcess(0);
                    local_record_list.add(recordMD);
                }
            }
        }
        // Matches by exact name. Example: the robot has a.mp4 at 1000 bytes. A phone copy of 1000
        // bytes makes it DOWNLOADED. A 400-byte copy leaves it REMOTE, so a tap downloads it
        // again. Either way the local entry is removed here, and a phone-only b.mp4 stays LOCAL.
        for (RecordMD remote : remote_record_list) {
            for (int j = 0; j < local_record_list.size(); j++) {
                RecordMD local = local_record_list.get(j);
                if (local.getFilename().equals(remote.getFilename())) {
                    if (local.getFilesize() == remote.getFilesize()) {
                        remote.setType(RECORD_MD_TYPE_DOWNLOADED);
                    }
                    local_record_list.remove(j);
                    break;
                }
            }
            // A relist makes new RecordMD objects. downloadMD is moved to the new object with the
            // same name so later progress messages update the row that is shown.
            if (downloadMD != null && downloadMD.getFilename().equals(remote.getFilename())) {
                downloadMD = remote;
                remote.setDownloading(true);
            }
        }
        total_record_list.addAll(remote_record_list);
        total_record_list.addAll(local_record_list);
        Collections.sort(total_record_list, new Comparator<RecordMD>() {
            @Override
            public int compare(RecordMD lhs, RecordMD rhs) {
                // Reverses String order, so "rec_20.mp4" comes before "rec_10.mp4".
                return rhs.getFilename().compareTo(lhs.getFilename());
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void clickItem(int position) {
        // position indexes total_record_list, the same list the adapter shows.
        RecordMD recordMD = total_record_list.get(position);
        if (recordMD.getType() == RECORD_MD_TYPE_REMOTE) {
            // DOWNLOADED and LOCAL rows both fall through to play localPath.
            downLoad(recordMD);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(RecordListActivity.this, Mp4FilePlayer.class);
        intent.putExtra("fileName", localPath(recordMD.getFilename()));
        startActivity(intent);
    }

    private void downLoad(RecordMD recordMD) {
        // While any download runs, further taps on REMOTE rows are ignored without a message.
        if (downloadMD != null) {
            return;
        }
        // The folder may not exist yet. mkdirs returns false when it already exists, so its result
        // is not checked.
        new File(localDir()).mkdirs();
        // Passes the phone target, the robot path, the expected size and the progress listener. A
        // return of -1 means nothing started and downloadMD stays null, so another tap can retry.
        if (ssudpFtp.downLoadFile(localPath(recordMD.getFilename()), pathName + "/" + recordMD.getFilename(),
                recordMD.getFilesize(), mOnProgressChange) == -1) {
            Toast.makeText(this, getString(R.string.Fail), Toast.LENGTH_SHORT).show();
            return;
        }
        downloadMD = recordMD;
        recordMD.setDownloading(true);
        recordMD.setProcess(0);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * cmd 0 progress, 1 done, -1 failed (may come twice for one failure).
     */
    private void downloadProgress(int cmd, int value) {
        // Drops messages that arrive when no download is tracked, such as the second failure
        // message.
        if (downloadMD == null) {
            return;
        }
        if (cmd == 0) {
            downloadMD.setProcess(value);
        } else if (cmd == 1) {
            downloadMD.setDownloading(false);
            downloadMD.setProcess(100);
            downloadMD.setType(RECORD_MD_TYPE_DOWNLOADED);
            downloadMD = null;
        } else {
            downloadMD.setDownloading(false);
            downloadMD.setProcess(0);
            // The row's type stays REMOTE. The partial file is removed so a later scanRecord does
            // not find a copy with the wrong size.
            new File(localPath(downloadMD.getFilename())).delete();
            downloadMD = null;
            Toast.makeText(this, getString(R.string.Fail), Toast.LENGTH_SHORT).show();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectSet(Set set) {
        tv_select_count.setText("" + set.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.img_right:
                // The edit icon and the bottom delete bar follow the adapter's mode, and the count
                // is re-read from the adapter's selected set.
                if (!mAdapter.isAlowSelected()) {
                    mAdapter.openEdit();
                    img_right.setImageResource(R.drawable.ic_img_success_white);
                    layout_select_bottom_2.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.closeEdit();
                    img_right.setImageResource(R.drawable.ic_settings);
                    layout_select_bottom_2.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
                tv_select_count.setText("" + mAdapter.getmSeleted().size());
                break;
            case R.id.tv_initFail:
                initDatas();
                tv_initFail.setVisibility(View.GONE);
                break;
            case R.id.tv_select_delete:
                // The set holds filenames, the same key deleteRecord compares against each row's
                // name.
                Set<String> deleteSet = mAdapter.getmSeleted();
                if (deleteSet.size() > 0) {
                    deleteRecord(deleteSet);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Backslash-escapes \ " $ and `, so each name stays one literal argument of rm.
     */
    private static String quoteForShell(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * As on the photo wall: phone copies are deleted here, robot recordings with one rm command.
     * A name absent from rm's error output counts as deleted on the robot, and its phone copy is
     * deleted too.
     */
    private void deleteRecord(Set<String> deleteSet) {
        final List<String> cloud_record_delete_list = new ArrayList<>();
        // Example: a name a"b.mp4 adds "/mnt/UDISK/sdmmc/usr/camvideo/a\"b.mp4" followed by a
        // space.
        String cmd = "rm ";
        for (RecordMD recordMD : total_record_list) {
            String name = recordMD.getFilename();
            // The row being downloaded is skipped and kept, even if it was selected.
            if (!deleteSet.contains(name) || recordMD == downloadMD) {
                continue;
            }
            // REMOTE and DOWNLOADED rows go to the robot. A DOWNLOADED row's phone copy is deleted
            // only after the reply.
            if (recordMD.getType() != RECORD_MD_TYPE_LOCAL) {
                cmd += "\"" + pathName + "/" + quoteForShell(name) + "\" ";
                cloud_record_delete_list.add(name);
            } else {
                // Phone-only files are deleted at once, with no request sent.
                new File(localPath(name)).delete();
            }
        }
        // A request is sent only when at least one robot file was chosen.
        if (cloud_record_delete_list.size() > 0) {
            PrivateUdpSend privateUDPSend = new PrivateUdpSend(this, cmd, new PrivateUdpSend.RequestListener() {
                @Override
                public void onComplete(PrivateUdpRecv recv) {
                    if (progressDialogHelper != null) {
                        progressDialogHelper.dismiss();
                    }
                    for (String name : cloud_record_delete_list) {
                        if (!recv.getMsg().contains(name)) {
                            new File(localPath(name)).delete();
                        }
                    }
                    // Listing again after the reply makes the rows match the robot's new state.
                    initDatas();
                }
            });
            privateQueueModel.addRequest(privateUDPSend);
            progressDialogHelper.show();
        } else {
            // With no robot request, the list is refreshed at once to drop the deleted phone
            // files.
            initDatas();
        }
        // Cleared at once, without waiting for the robot's reply, so the count shows 0.
        deleteSet.clear();
        tv_select_count.setText("" + deleteSet.size());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every queued message and posted runnable, including the listing
        // timeout, so no handler work runs after destruction.
        myHandler.removeCallbacksAndMessages(null);
        if (ssudpFtp != null) {
            // Cancels a running download; its unfinished file is removed.
            ssudpFtp.destroy();
            // downloadMD is still set here only if the download neither finished nor failed before
            // the activity ended.
            if (downloadMD != null) {
                new File(localPath(downloadMD.getFilename())).delete();
            }
        }
    }
}
