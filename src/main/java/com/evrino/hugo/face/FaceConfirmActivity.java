/*
 * Lists the JPEG previews in the camera's remote preview directory over SSUDP file transfer and
 * shows them in a selectable grid. It then sends a face registration request for the chosen file
 * names and reports the device's reply. onResume attaches the stream listener and starts the
 * directory listing. The listing callback fills remote_list, and its end-of-listing call posts
 * 0x10 to myHandler, which refreshes the grid; a 5-second timer shows the failure hint if that
 * never comes. Registration replies come back through the stream listener and are handled on
 * myHandler before the result dialog is shown.
 */
package com.evrino.hugo.face;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.face.adapter.FaceConfirmAdapter;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.look.modul.DownloadMD;
import com.evrino.hugo.util.DataUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

public class FaceConfirmActivity extends BaseActivity  implements View.OnClickListener ,  FaceConfirmAdapter.selectCountListener {
    private Button btn_save ;
    private GridView gridView_photo ;
    private FaceConfirmAdapter mAdapter ;
    private FaceRegModul faRegModul ;

    /**
     * substring(10) drops the 10-character "/mnt/UDISK" prefix, so the local cache paths end in
     * "/facerec/preview/jpg/".
     */
    private String remote_preview_path = "/mnt/UDISK/facerec/preview/jpg";

    /**
     * Handed to the adapter once in initView; after that it is only cleared by initData and
     * appended to by the listing callback, never replaced.
     */
    private List<DownloadMD> remote_list = new ArrayList<>();
    /**
     * Stays 0 here; each listed entry is stamped with it.
     */
    private int  deep = 0 ;
    private boolean isFtping = false ;

    private SSUDPClient mCLient ;

    private String localPath = "" ;
    /**
     * Set only when 0x10 is handled; the timeout runnable reads it to decide whether to show the
     * failure hint.
     */
    private boolean init_data_complete = false ;
    private SSUDPFtp ssudpFtp ;
    private int ftpprogress = 0 ;
    private ProgressBar id_pb ;

    private TextView tv_initFail ;
    private ImageView left_img ;
    private TextView back_title ;
    private TextView center_title ;
    private LinearLayout layout_left ;

    DownloadMD downloadMD ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.face_confirm_activity);
    }

    @Override
    protected void setUpView() {
        // The same registration data is later put into the register request and handed back to
        // FaceRegisterActivity by Close.
        faRegModul = (FaceRegModul) getIntent().getExtras().getSerializable("faRegModul");
        initTitle();
        initView();
        initEvents();

    }
    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initFile();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // initGlink must run before initData, because initData calls lsdir on the ssudpFtp that
        // initGlink creates; each resume lists the directory again.
        initGlink();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in initGlink, so stream data is only processed while the activity is
        // in the foreground.
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        
    }

    private void initGlink() {

        // One transfer client serves every resume; onDestroy destroys it.
        if (ssudpFtp == null)
            ssudpFtp = new SSUDPFtp(Global.getInstance().getSsudpClient());

        // Kept so the stream listener can ignore data from other clients and so send_register has
        // a client to send through.
        mCLient = Global.getInstance().getSsudpClient() ;
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ssudpFtp exists only after the first onResume, which created it.
        ssudpFtp.destroy();
    }

    private void initFile() {

        // Local cache directory: the default camera's user path plus "/facerec/preview/jpg/"; any
        // files already there are deleted below.
        localPath = FilePathManager.getInstance().getUsrPath(DataUtils.get_DefaultCamStrcid(this))+remote_preview_path.substring(10)+"/";
        File file = new File(localPath);
        if(!file.exists()){
            file.mkdirs() ;
        }
        File[] pics = file.listFiles();
        if(pics != null) {
            for(int i=0;i<pics.length;i++)
            {
                pics[i].delete();
            }
        }
    }
    private void initData() {
        // The flag is reset so a new timeout is judged on its own, and the list is cleared so a
        // retry does not add entries twice.
        init_data_complete = false ;
        remote_list.clear();
        ssudpFtp.lsdir(remote_preview_path, mGetFileName);

        // show the failure hint if the listing has not finished within 5 seconds
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a successful listing the flag is true, so this posts nothing; the 0x10
                // case also removes any pending 0x11 message.
                if(!init_data_complete){
                    myHandler.sendEmptyMessage(0x11);
                }
            }
        },5000);
    }

    private void initView() {


        btn_save = (Button) findViewById(R.id.btn_save);
        tv_initFail = (TextView)findViewById(R.id.tv_initFail);

        gridView_photo = (GridView) findViewById(R.id.gridView_photo);

        mAdapter = new FaceConfirmAdapter(this,remote_list ,remote_preview_path);

        gridView_photo.setAdapter(mAdapter);

    }

    private void initEvents() {

        // layout_left is looked up in initTitle, so setUpView must call initTitle before
        // initEvents.
        layout_left.setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        back_title = (TextView) findViewById(R.id.back_title);
        center_title = (TextView) findViewById(R.id.center_title);
        left_img.setVisibility(View.VISIBLE);
        back_title.setText(getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);
        center_title.setText(getString(R.string.face_title_save));
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
    }

    @Override
    public void onBackPressed() {
        Close();
    }
    private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener() {
        // Called once for each directory entry, then once more with a null attrib to end the
        // listing.
        @Override
        public void getFileName(int retCode, SSUDPFtp.FileAttrib attrib) {
            if(retCode == 0 && attrib != null) {
                DownloadMD downloadMD = new DownloadMD();
                downloadMD.setFilename(attrib.name);
                downloadMD.setDeep(deep);
                if (attrib.isdir == 1) {
                    downloadMD.setIsdir("yes");
                } else {
                    downloadMD.setIsdir("no");
                }
                downloadMD.setFilesize(attrib.fsize);
                downloadMD.setCtime(attrib.ctime);
                downloadMD.setIsChecked("no");
                downloadMD.setIsDownloading("no");
                downloadMD.setProcess(0);

                // Only plain files reach the grid; the ".." entry and all directories are dropped.
                if(!downloadMD.getFilename().equals("..") && downloadMD.getIsdir().equals("no")) {
                    remote_list.add(downloadMD);
                }
                for(int index = 0 ;index<remote_list.size();index++){
                    System.out.println("0x10之前："+remote_list.get(index).getFilename());
                }
            }


            // a null attrib marks the end of the listing
            if(attrib==null) {
                for(int index = 0 ;index<remote_list.size();index++){
                    System.out.println("发送0x10："+remote_list.get(index).getFilename());
                }
                // Completion is handed to myHandler, so the adapter and views are updated on the
                // thread that created the handler.
                myHandler.sendEmptyMessage(0x10);
                isFtping = false;
            }
        }
    };

    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 0x10:
                    mAdapter.notifyDataSetChanged();
                    myHandler.removeMessages(0x11);
                    init_data_complete = true ;
                    tv_initFail.setVisibility(View.GONE);
                    // Edit mode is opened only once the list is complete.
                    mAdapter.openEdit();
                    break ;
                case 0x11:
                    tv_initFail.setVisibility(View.VISIBLE);
                    break ;
                case  FaceConstent.FACE_REG_FLAG:
                    messageProcess(msg);
                    break ;
                default:
                    break ;
            }
            super.handleMessage(msg);
        }
    };
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if(client != mCLient) {
                //非本client 的数据
                return ;
            }
            if(client.stream.type == SSUDPConst.TAGID_CMD_FACE_MANAGE){  //json data
                System.out.println("receive data") ;
                // The first 4 bytes are a header, so anything shorter carries no JSON.
                if(client.stream.buffer == null || client.stream.buffer.length < 4) {
                    return ;
                }
                // The JSON length is taken from the header's int shifted right by 8, and the JSON
                // starts at offset 4. For a 104-byte buffer the length must be at most 100, or the
                // packet is dropped.
                int  json_size = (JCType.byte2int(client.stream.buffer, 0) >> 8);
                if(json_size < 0 || json_size > client.stream.buffer.length - 4) {
                    return ;
                }

                // 更新ui
                Message msg = Message.obtain();
                msg.what = FaceConstent.FACE_REG_FLAG ;
                Bundle data = new Bundle();
                msg.setData(data);
                // Decoded with the platform default charset and passed on through the message
                // Bundle, because the UI work happens in messageProcess on myHandler.
                data.putString("result", new String(client.stream.buffer,4,json_size));
                myHandler.sendMessage(msg);

            }
        }
    };
    private void messageProcess(Message msg) {
        if(msg.what == FaceConstent.FACE_REG_FLAG){
            String result  = msg.getData().getString("result") ; //获取jsonObj
            System.out.println("Result:-----------------------"+result);
            try {
                JSONObject jsonObject = new JSONObject(result) ;
                // Only register_response is acted on; other commands are ignored, and malformed
                // JSON is only printed.
                if(jsonObject.getString("cmd").equals(FaceConstent.register_response)){
                    List<FaceConstent.ENUM_REGISTER> regRetrunList   =  FaceConstent.extract_register_response(jsonObject);
                    showConfirmDialog(regRetrunList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Does nothing when no image is selected. Otherwise it sends the selected preview names with
     * faRegModul as JSON; the answer arrives later through mOnStreamRecvedListener.
     */
    public void send_register(int type) {

        if(mAdapter.getmSeletedImg().size() > 0)
        {
            List<String> preview_jpg_paths = new ArrayList<>();
            for(String fileName : mAdapter.getmSeletedImg()){
                preview_jpg_paths.add(fileName);
            }
            mCLient.setFaceRegJson(FaceConstent.register_request(faRegModul, preview_jpg_paths));
        }

    }

    public void showConfirmDialog (List<FaceConstent.ENUM_REGISTER> regRetrunList){
        int success_count = 0 ;
        int fail_count = 0 ;
        // Any value other than REGISTER_SUCCESS counts as a failure. For example, two successes
        // and one other value give "Success: 2 pics" and "Fail：1 pics".
        for(int i=0;i<regRetrunList.size();i++){
            if(regRetrunList.get(i) == FaceConstent.ENUM_REGISTER.REGISTER_SUCCESS){
                success_count = success_count + 1 ;
            }else{
                fail_count = fail_count + 1 ;
            }
        }
        String strSuccess = "Success: "+success_count+" pics";
        String strFail = "Fail："+fail_count+" pics" ;
        String str = strSuccess+"\n"+strFail ;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(str);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // OK only finishes this activity; unlike Close, it does not start
                // FaceRegisterActivity.
                finish();
            }
        });
        builder.create().show();
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.layout_left:
                Close();
                break ;
            case R.id.btn_save:
                send_register(1);
                break ;
            // Retries the listing and hides the hint until the new timeout decides again.
            case R.id.tv_initFail:
                initData();
                tv_initFail.setVisibility(View.GONE);
                break ;
        }
    }
    /**
     * Back navigation: restarts FaceRegisterActivity with the same faRegModul, then finishes this
     * activity.
     */
    private void Close() {
        Intent intent = new Intent();
        intent.setClass(this,FaceRegisterActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("faRegModul",faRegModul);
        intent.putExtras(data);
        startActivity(intent);
        finish();
    }

    @Override
    public void selectSet(Set mlist) {

    }

    @Override
    public void clickItem(int position) {
        // The path is built only for printing.
        String filePath = localPath+mAdapter.getItem(position).getFilename() ;
        System.out.println(filePath);

        Intent intent = new Intent();
        intent.setClass(this,FacePreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("imgPos",position);

        // The preview screen gets the tapped position, the local cache directory, and every file
        // name in grid order. The directory uses the connected client's id, with the same suffix
        // that initFile uses.
        bundle.putString("rootDir",FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid)+remote_preview_path.substring(10)+"/");
        List<String> list = new ArrayList<>();
        for(int i=0;i<mAdapter.getCount();i++){
            list.add(mAdapter.getItem(i).getFilename());
        }
        bundle.putSerializable("imgList", (Serializable) list);
        intent.putExtras(bundle);
        startActivity(intent);

    }

}
