/*
 * Lists the photos in a local preview folder in a grid, lets the user delete selected ones or go
 * to the camera screen, and uploads all of them to the device before asking it to register them.
 * The upload button queues every file name; a background thread wakes every 500 ms, takes the
 * single semaphore permit and uploads one file through SSUDPFtp. Progress callbacks post to
 * mHandler, which records the file as succeeded or failed and releases the permit. When the queue
 * is empty, a register request is sent for the successful files. The device's JSON reply travels
 * from the stream listener, which is active only between onResume and onPause, through handler to
 * messageProcess, which updates album ids and shows the result counts. destroySSUDPftp stops the
 * thread by setting exit.
 */
package com.evrino.hugo.face;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.face.adapter.FaceUploadAdapter;
import com.evrino.hugo.face.camera.FaceMobileCameraActivity;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

public class FaceUploadActivity extends BaseActivity implements View.OnClickListener,FaceUploadAdapter.selectListener {
	private LinearLayout layout_left;
	private TextView center_title, back_title;
	private ImageView left_img, img_right;
	SSUDPClient mClient;
	private GridView gv_face_upload;
	private FaceUploadAdapter myAdapter;
	private RelativeLayout layout_select_bottom_2;
	private TextView tv_select_count;
	private TextView tv_use;
	private TextView tv_left;
	private Button btn_2;
	private TextView tv_select_delete;
	private LinearLayout ly_control;
	private FaceRegModul faceRegModul;
	private SSUDPFtp ssudpFtp;// 用于同步上传和下载文件
	/**
	 * A single permit lets only one file upload at a time. It is acquired by the upload thread and
	 * released by mHandler on messages 9, 16 or 17; a -1 from uploadFile is sent as message 9.
	 */
	private Semaphore mSemaphoreUpload = new Semaphore(1);
	/**
	 * File names are added by the upload button on the UI thread and taken off one at a time by
	 * the upload thread.
	 */
	private BlockingQueue<String> mUpLoadQueue = new LinkedBlockingQueue<String>();
	/**
	 * Set by destroySSUDPftp; the upload loop checks it before each 500 ms pass.
	 */
	private boolean exit = false;
	private String localPath = "";
	/**
	 * substring(10) drops the leading "/mnt/UDISK", so the local mirror ends in
	 * "/facerec/preview/jpg" under the user path.
	 */
	private String remotePath = "/mnt/UDISK/facerec/preview/jpg";
	/**
	 * Maps a file name to 1 on success or 0 on failure; entries are never removed here, so results
	 * from earlier rounds still count in later checks.
	 */
	private Map<String, Integer> uploadFileStatus = new HashMap<String, Integer>();
	/**
	 * Written by the upload thread before each upload and read by mHandler when that upload
	 * reports its status.
	 */
	private String currentFileNmae;
	private List<String> mImgs = new ArrayList<String>();
	Button btn_1;
	private HubbleAlertDialog progressDialogHelper = null;

	/**
	 * Handles JSON replies from the device on the main thread; fed by mOnStreamRecvedListener.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			messageProcess(msg);
		};
	};

	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener()
	{

		@Override
		public void OnStreamRecved(SSUDPClient client)
		{
			// Several clients can share SSUDPClientGroup, so frames from any other client are
			// dropped.
			if (client != mClient)
			{// 不是这个摄像头的消息
				return;
			}

			if (client.stream.type==SSUDPConst.TAGID_CMD_FACE_MANAGE)
			{// 是json格式指令
				byte[] buffer = client.stream.buffer;
				if (buffer == null || buffer.length < 4)
				{
					return;
				}
				// The payload length is the first 4-byte int shifted right by 8; with valSize 20
				// and a 30-byte buffer, bytes 4 to 23 become the JSON text.
				int valSize=JCType.byte2int(buffer, 0)>>8;  
				// Rejects negative lengths and lengths that would read past the buffer, so the
				// String constructor below stays in range.
				if (valSize < 0 || valSize > buffer.length - 4)
				{
					return;
				}
				Message msg = Message.obtain();
				msg.what = FaceConstent.FACE_REG_FLAG;
				Bundle data = new Bundle();
				msg.setData(data);
				data.putString("result",new String(buffer, 4, valSize));
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Maps status 0 to message 8, -1 to message 9 and 1 to message 16; any other status posts
	 * nothing and leaves the permit taken.
	 */
	private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener()
	{
		@Override
		public void OnProgressChange(int status, int progress)
		{
			if (0 == status)
			{
				mHandler.sendEmptyMessage(8);
				System.out.println("upload status :upload_status_ing");
			}
			else if (-1 == status)
			{
				System.out.println("upload status :upload_status_error");
				mHandler.sendEmptyMessage(9);
			}
			else if (1 == status)
			{
				System.out.println("upload status :upload_status_complete");
				mHandler.sendEmptyMessage(16);

			}
		}
	};
	/**
	 * Runs on the main thread, so uploadFileStatus and the register request are handled there
	 * rather than on the upload thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what){
			case 8: {
				// upload in progress
			}
				break;
			case 16:{
				// upload complete
				uploadFileStatus.put(currentFileNmae, 1);
				checkUploadCompleteAndSendMSG();
				// Released only after the status is stored and checked, so the next upload cannot
				// overwrite currentFileNmae first.
				mSemaphoreUpload.release();					
			}
				break;
			case 9:
				// upload failed
				uploadFileStatus.put(currentFileNmae, 0);
				checkUploadCompleteAndSendMSG();
				mSemaphoreUpload.release();
				break;
			case 17:
				// upload queue was empty
				checkUploadCompleteAndSendMSG();
				mSemaphoreUpload.release();
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void setUpContentView() {
		setContentView(R.layout.activity_face_upload);
	}
	@Override
	protected void setUpView() {
		progressDialogHelper = new HubbleAlertDialog(this,
				getString(R.string.Please_wait));
		// The registration model from the launching screen; it is updated after registration and
		// handed on to the camera screen.
		faceRegModul = (FaceRegModul) getIntent().getExtras().getSerializable("faRegModul");
		// initFile sets localPath first, since initData and the upload thread build paths from it.
		initFile();
		initGlink();
		initTitle();
		initView();
		initEvent();
	}

	@Override
	protected void setUpData(Bundle savedInstanceState) {
		// Starts the upload thread, which idles until files are queued.
		initUpLoadQueue();
	}

	private void initTitle()
	{
		layout_left = (LinearLayout) this.findViewById(R.id.layout_left);
		back_title = (TextView) this.findViewById(R.id.back_title);
		left_img = (ImageView) this.findViewById(R.id.left_img);
		center_title = (TextView) this.findViewById(R.id.center_title);
		img_right = (ImageView) this.findViewById(R.id.img_right);

		left_img.setVisibility(View.VISIBLE);
		back_title.setVisibility(View.INVISIBLE);
		img_right.setVisibility(View.VISIBLE);

		center_title.setText(getString(R.string.face_title_upload));
		img_right.setImageResource(R.drawable.ic_settings);
		back_title.setText(getResources().getString(R.string.back));
	}
	private void initFile()
	{
		// Builds the local folder for the default camera, using the remote path without its first
		// 10 characters.
		localPath =FilePathManager.getInstance().getUsrPath(DataUtils.get_DefaultCamStrcid(FaceUploadActivity.this))+ remotePath.substring(10);		
	}
	public void initData()
	{
		// The grid lists every entry in localPath with no extension filter; Arrays.asList gives a
		// fixed-size list backed by the array.
		mImgs = Arrays.asList(new File(localPath).list());
		myAdapter = new FaceUploadAdapter(FaceUploadActivity.this, mImgs, localPath,faceRegModul);
		gv_face_upload.setAdapter(myAdapter);
		tv_use.setText(mImgs.size()+" "+getString(R.string.pic));
		tv_left.setText(faceRegModul.getPhoto_left_id().size()+" "+getString(R.string.pic));
		// The camera button is hidden once the used-photo list reaches FaceConstent.MAX_SIZE.
		if(faceRegModul.getPhoto_use_id().size()>=FaceConstent.MAX_SIZE){
			btn_2.setVisibility(View.GONE);
		}else{
			btn_2.setVisibility(View.VISIBLE);
		}
	}
	private void initGlink(){
		mClient = Global.getInstance().getSsudpClient();
		// Uploads go over the same global client that carries commands and replies.
		ssudpFtp = new SSUDPFtp(Global.getInstance().getSsudpClient());
	}
	private void initView()
	{
		btn_1 = (Button) this.findViewById(R.id.btn_1);
		gv_face_upload = (GridView) this.findViewById(R.id.gv_face_upload);

		layout_select_bottom_2 = (RelativeLayout) this.findViewById(R.id.layout_select_bottom_2);
		tv_select_count = (TextView) this.findViewById(R.id.tv_select_count);
		tv_select_delete = (TextView) this.findViewById(R.id.tv_select_delete);
		ly_control = (LinearLayout) findViewById(R.id.ly_control);
		btn_2 = (Button) this.findViewById(R.id.btn_2);
		tv_left = (TextView) this.findViewById(R.id.tv_left);
		tv_use = (TextView) this.findViewById(R.id.tv_use);
	}
	private void initEvent()
	{
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		img_right.setOnClickListener(this);
		layout_left.setOnClickListener(this);
		tv_select_delete.setOnClickListener(this);
	}		
	private void messageProcess(Message msg){
		switch(msg.what){
		case FaceConstent.FACE_REG_FLAG: // JSON command received from the device
			String result=msg.getData().getString("result");
			System.out.println(result);
			try {
				JSONObject jsonRoot=new JSONObject(result);
				String strcmd=jsonRoot.getString("cmd");
				if(strcmd.equals(FaceConstent.register_response)){
					// Closes the wait dialog opened by the upload button before the counts are
					// shown.
					if (progressDialogHelper != null)
						progressDialogHelper.dismiss();
					List<FaceConstent.ENUM_REGISTER> list = FaceConstent.extract_register_response(jsonRoot);
					int id = FaceConstent.changeAlbumId_form_register_response(jsonRoot);
					// Album ids in the model are updated from the reply, and the model is stored
					// globally for other screens.
					faceRegModul.update_Use_Left_AlbumId(id);
					Global.getInstance().setFaceRegModul(faceRegModul);
					showConfirmDialog(list);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		destroySSUDPftp();
	}
	/**
	 * Any result other than REGISTER_SUCCESS counts as a failure; a list of SUCCESS, SUCCESS and
	 * one other value shows "Success: 2" and "Fail: 1".
	 */
	public void showConfirmDialog(List<FaceConstent.ENUM_REGISTER> list){
		int matchSuccess=0;
		int matchFail=0;
		String success = null,fail = null;
		for(int i=0;i<list.size();i++){
			
			if (list.get(i) == FaceConstent.ENUM_REGISTER.REGISTER_SUCCESS) {
				matchSuccess++;
			}else{
				matchFail++;
			}
		}
		success =getString(R.string.Success)+": "+matchSuccess+" "+getString(R.string.pic);
		fail = getString(R.string.Fail)+": "+matchFail+" "+getString(R.string.pic);

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Note));
		builder.setMessage(success+"\n"+fail);
		// Not cancelable, so OK is the only way out; it stops the FTP session and closes the
		// screen.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				destroySSUDPftp();
				FaceUploadActivity.this.finish();
			}
		});
		builder.create().show();
	}
	/**
	 * The null check makes repeated calls from back, OK and onDestroy harmless; exit ends the
	 * upload loop after its current pass.
	 */
	private void destroySSUDPftp()
	{
		if (ssudpFtp != null)
		{
			ssudpFtp.destroy();
			ssudpFtp=null;
			exit=true;
		}
	}

	private void scanPhoto()
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;

		String localPath = FilePathManager.getCamPhotoPath(Global.getInstance().getSsudpClient().clientCfg.strcid);

		File path = new File(localPath);
		String[] filenames = path.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				if (filename.endsWith(".jpg"))
					return true;
				else
					return false;
			}
		});
	}
	private void initUpLoadQueue()
	{

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!exit)
				{
					try
					{
						// Polls every 500 ms instead of blocking on the queue, so the exit flag
						// and connection state are rechecked regularly.
						Thread.sleep(500);
						// Uploads start only while the client is connected and something is
						// queued.
						if (Global.getInstance().getSsudpClient().isConnected
								&& mUpLoadQueue.size() > 0)
						{
							// Blocks until mHandler releases the permit for the previous file,
							// keeping uploads one at a time.
							mSemaphoreUpload.acquire();									
							currentFileNmae = mUpLoadQueue.poll();
							if(currentFileNmae != null){
								// A -1 return means no progress callback will follow, so the
								// failure message is posted here instead.
								if (-1 == ssudpFtp.uploadFile(localPath + "/"+currentFileNmae, remotePath+ "/" + currentFileNmae,1, mOnProgress))
								{
									// Recorded as failed, checked and released like a failed upload.
									mHandler.sendEmptyMessage(9);
								}
							}else{
								// An empty poll still posts message 17 so that the permit is
								// released and completion is checked.
								mHandler.sendEmptyMessage(17);
							}											
						}
					} catch (Exception e)
					{
						// Exceptions, including interrupts, are printed and the loop keeps
						// running.
						e.printStackTrace();
					}
				}
			}
		}).start();

	}
	private void checkUploadCompleteAndSendMSG(){
		// Registration is requested only once the queue is empty, and only for files marked 1. If
		// none succeeded, nothing is sent: the wait dialog closes and the failure is shown.
		if(mUpLoadQueue.size() == 0){
			List<String> photo_path = new ArrayList<String>();
			Iterator<String> iter = uploadFileStatus.keySet().iterator();
			while (iter.hasNext()) {
				String key =iter.next();
				// Files marked 0 are skipped, so only succeeded uploads are sent for registration.
				if(uploadFileStatus.get(key) == 1){
					photo_path.add(key);
				}
			}
			if(photo_path.size() > 0)
				mClient.setFaceRegJson(FaceConstent.register_request(faceRegModul,photo_path));
			else {
				progressDialogHelper.dismiss();
				Toast.makeText(this, getString(R.string.face_register_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The grid and counts are rebuilt on every resume, picking up photos taken on the camera
		// screen.
		initData();
		// The listener is removed in onPause, so replies that arrive while paused are not handled.
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroySSUDPftp();
	}

	@Override
	public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.btn_1:
				//请求上传图片
				//1. 弹提示等待对话框 (only when there is a photo to upload)
				if (mImgs.size() > 0)
					progressDialogHelper.show();
				
				//2.通过取消息的机制来启动上传图片
				for(int i=0;i<mImgs.size();i++){
					// Queuing is enough to start the upload, because the background thread picks
					// up names on its next pass.
					mUpLoadQueue.add(mImgs.get(i));
				}
				//3上传完毕后会启动注册上传
				break;
			case R.id.btn_2:

				//跳转到人转扫描界面
				Intent intent = new Intent();
				intent.setClass(FaceUploadActivity.this, FaceMobileCameraActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("faRegModul", faceRegModul);
				// isNew false tells the camera screen to add to this model; this screen finishes,
				// so the camera flow does not come back here.
				bundle.putBoolean("isNew", false);
				intent.putExtras(bundle);
				startActivity(intent);
				FaceUploadActivity.this.finish();

				break;
			case R.id.img_right:
				// Toggles edit mode and swaps the normal controls for the selection bar.
				if(myAdapter.isAlowSelected()){
					myAdapter.closeEdit();
					ly_control.setVisibility(View.VISIBLE);
					img_right.setImageResource(R.drawable.ic_settings);
					layout_select_bottom_2.setVisibility(View.GONE);
				}else{
					ly_control.setVisibility(View.GONE);
					myAdapter.openEdit();
					img_right.setImageResource(R.drawable.ic_img_success_white);
					layout_select_bottom_2.setVisibility(View.VISIBLE);
				}
				// Shows the current selection size in both modes.
				tv_select_count.setText(myAdapter.getmSeletedImg().size()+"");
				break;
			case R.id.tv_select_delete:
				Set<String> sets = myAdapter.getmSeletedImg();
				if(sets.size()>0){
					deleteImg(sets);
				}
				break;
			case R.id.layout_left:
					finish();
					break;
			}

	}
	/**
	 * A name is removed from the model's used ids only when its file existed and was deleted; the
	 * grid is then rebuilt and edit mode reopened with the new selection count.
	 */
	private void deleteImg(Set<String> sets){
		Iterator<String> iter = sets.iterator(); 
		File file = null;
		while (iter.hasNext()) { 
			String filename = iter.next();
			file = new File(localPath+"/"+filename);
		     if (file.exists()){
		    	 if(file.delete()){
		    		 faceRegModul.deletePhoto_use_id(filename);
		    	 }
		     }
		}
		initData();
		myAdapter.openEdit();
		tv_select_count.setText(myAdapter.getmSeletedImg().size()+"");
	}
	@Override
	public void selectSet(Set set) {
		tv_select_count.setText(set.size()+"");
	}
	@Override
	public void clickItem(int position) {
		Intent intent = new Intent();
		intent.setClass(this, FacePreviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("imgPos", position);
		bundle.putString("rootDir",FilePathManager.getInstance().getUsrPath(mClient.clientCfg.strcid)+ remotePath.substring(10)+"/");
		List<String> imgPaths = new ArrayList<String>();
		for(int i=0;i<myAdapter.getCount();i++){
			imgPaths.add(myAdapter.getItem(i));
		}
		bundle.putSerializable("imgList",(Serializable) imgPaths);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
