/*
 * Lists photos from a directory on a remote device over SSUDPFtp, merges them with the .jpg files
 * already on the phone, and shows them in a grid with edit, delete and preview. Loading starts in
 * initDatas: lsdir feeds mGetFileName, which collects remote entries and, when the list ends,
 * posts message 16 so myHandler runs scanPhoto to merge, filter and sort into total_photo_list. A
 * 5-second timer posts message 17 instead if the listing has not ended, showing a retry text.
 * total_photo_list is the adapter's backing list, so it is cleared and refilled in place, never
 * replaced. Deleting removes local files directly, sends one rm command to the device through
 * PrivateUdpQueue, and then reloads everything.
 */
package com.evrino.hugo.look;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.adapter.ImageAdapter;
import com.evrino.hugo.look.modul.PhotoMD;
import com.evrino.hugo.look.util.ImageDownLoader;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.File;
import java.io.Serializable;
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

public class PhotoWallActivity extends BaseActivity implements View.OnClickListener,ImageAdapter.selectCountListener{  
	 private GridView gridView_photo;
    private ImageAdapter mAdapter;
	
    private RelativeLayout layout_select_bottom_2;
    private TextView tv_select_count,tv_initFail,tv_select_delete;
    private LinearLayout layout_left;
    private ImageView img_right;
	private ImageView left_img;
	private TextView hugo_gallery_date;
	private TextView back_title;//返回
	
    private String pathName="/mnt/UDISK/sdmmc/usr/camphoto"; 
    private int deep=0;
    private boolean isFtping=false;
    private boolean isExit=false;
    
	  private List<PhotoMD> remote_photo_list = new ArrayList<>();  
	  private List<PhotoMD> local_photo_list = new ArrayList<>();
	  private List<PhotoMD> total_photo_list = new ArrayList<>();
	  
	  PhotoMD downloadMD;
	  private int ftpprogress=0;
	  private boolean init_data_complete=false;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
  
    
	@Override
	protected void setUpView() {
		// initDatas runs show() on this dialog and ssudpFtp.lsdir, so both must be created here
		// before setUpData runs.
		progressDialogHelper = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        initGlink();
        initTitle();
		initView();
		initEvent();
	}

	@Override
	protected void setUpContentView() {
		setContentView(R.layout.look_photo_activity);
	}

	@Override
	protected void setUpData(Bundle savedInstanceState) {
		initDatas();
	}

	private SSUDPClient mCLient;
	private void initGlink(){
		ssudpFtp=new SSUDPFtp(Global.getInstance().getSsudpClient());
		mCLient = Global.getInstance().getSsudpClient();
		privateQueueModel=PrivateUdpQueue.getInstance();
	}

	private void initTitle() {
		left_img = (ImageView) findViewById(R.id.left_img);//返回键，默认在左边
		layout_left = (LinearLayout) findViewById(R.id.layout_left);
		img_right = (ImageView) findViewById(R.id.img_right);//编辑键，默认在右边
		hugo_gallery_date = (TextView) findViewById(R.id.hugo_gallery_date);//标题
		back_title = (TextView) findViewById(R.id.back_title);//返回
		back_title.setText(getString(R.string.back));
		hugo_gallery_date.setText(Global.getInstance().getRobotTime());//设置中间标题
		back_title.setVisibility(View.INVISIBLE);//返回键
		left_img.setVisibility(View.VISIBLE);//左边返回键
		img_right.setVisibility(View.VISIBLE);//右边编辑键
	}
	
	private void initView(){
		gridView_photo = (GridView) findViewById(R.id.gridView_photo);
		layout_select_bottom_2=(RelativeLayout)findViewById(R.id.layout_select_bottom_2);
		tv_select_count=(TextView)findViewById(R.id.tv_select_count);
		
		tv_initFail=(TextView)findViewById(R.id.tv_initFail);
		tv_select_delete=(TextView)findViewById(R.id.tv_select_delete);
		mAdapter=new ImageAdapter(this,total_photo_list);
		gridView_photo.setAdapter(mAdapter);//绑定mAdapter
	}
	
	private HubbleAlertDialog progressDialogHelper;
	private SSUDPFtp ssudpFtp;
	
	/**
	 * 初始化数据本地,远程
	 */
	private void initDatas() {
		// Reset for each load round, so the delayed timeout check below only sees completion of
		// this round.
		init_data_complete=false;
		// The listener only appends, so the previous round's entries must go first or they would
		// be listed twice.
		remote_photo_list.clear();
		//执行命令  获取远程图片列表
		ssudpFtp.lsdir(pathName, mGetFileName);
		progressDialogHelper.show();
		//5秒后仍未完成则判定超时
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If message 16 arrives first it removes any queued 17 and sets the flag, so the
				// timeout is skipped; if the timeout wins, a later 16 still fills the grid and
				// hides the retry text again.
				if(!init_data_complete){
					myHandler.sendEmptyMessage(17);
				}
			}
		}, 5000);
	}

	
	private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener(){
		/**
		 * code:0 获取成功
		 * fileAttrib!=null && code==0 成功获取文件的名称
		 * fileAttrib==null 列表结束
		 */
		@Override
		public void getFileName(int code, SSUDPFtp.FileAttrib fileAttrib){
			// Directories, the ".." entry and entries with a nonzero code are skipped; a null
			// fileAttrib marks the end of the listing.
			if(code==0 && fileAttrib != null && fileAttrib.isdir!=1 && !fileAttrib.name.equals("..")){//远程文件，加入列表
				PhotoMD photoMD = new PhotoMD();
				photoMD.setFilename(fileAttrib.name);
				photoMD.setFilesize(fileAttrib.fsize);
				photoMD.setDownloading(false);
				photoMD.setType(PHOTO_MD_TYPE_REMOTE);
				photoMD.setProcess(0);
				remote_photo_list.add(photoMD);
			}
			//找到图片列表画面显示
			if(fileAttrib == null){
				for(int i=0; i<remote_photo_list.size(); i++){
					System.out.println("发送0x10："+ remote_photo_list.get(i).getFilename());
				}
				// Merging and view updates happen in myHandler rather than in this callback.
				myHandler.sendEmptyMessage(16);
			}
		}
	};
	
	private Handler myHandler = new Handler() {//handler
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16://图片列表画面显示
				scanPhoto();//执行加载
				mAdapter.notifyDataSetChanged();
				if(progressDialogHelper!=null){
					progressDialogHelper.dismiss();
				}
				// Drops a timeout already queued, so it cannot show the retry text over a loaded
				// grid.
				myHandler.removeMessages(17);
				init_data_complete=true;
				tv_initFail.setVisibility(View.GONE);
				break;
			case 17://初始化超时 请检查机器网络  刷新
				if(progressDialogHelper!=null){
					progressDialogHelper.dismiss();
				}
				tv_initFail.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	//扫描本地图片目录，与远程列表合并后排序显示
	private void scanPhoto(){
		// When storage is not mounted, nothing is cleared or merged, so the grid keeps whatever it
		// showed before.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return;
		}
		total_photo_list.clear();
		local_photo_list.clear();
		String camPhotoPath = FilePathManager.getInstance().getCamPhotoPath(mCLient.clientCfg.strcid);//地址
		File localImg=new File(camPhotoPath);
		File[] files = localImg.listFiles();
		if (files!=null && localImg.listFiles().length>0) {
			for (File file : localImg.listFiles()) {
				if (file.isDirectory()) {
					continue;
				}
				if (file.getName().endsWith(".jpg")) {
					PhotoMD photoMD=new PhotoMD();
					photoMD.setFilename(file.getName());
					photoMD.setFilesize(file.length());
					photoMD.setDownloading(false);
					photoMD.setType(PHOTO_MD_TYPE_LOCAL);
					photoMD.setProcess(0);
					local_photo_list.add(photoMD);
				}
			}
		}

		// Each remote entry is matched by name against the local list. With equal sizes it becomes
		// DOWNLOADED; either way the matching local entry is removed, so the photo appears once,
		// as the remote entry. For example, a local copy of 10000 bytes against a remote file of
		// 20480 bytes leaves the remote entry as REMOTE and drops the local one.
		for(int i=remote_photo_list.size()-1;i>=0;i--){
			for(int j=0; j<local_photo_list.size(); j++){
				//是否存在，存在判断是否已下载、
				if(local_photo_list.get(j).getFilename().equals(remote_photo_list.get(i).getFilename())){
						if(local_photo_list.get(j).getFilesize()==remote_photo_list.get(i).getFilesize()){
							remote_photo_list.get(i).setType(PHOTO_MD_TYPE_DOWNLOADED);//已经下载
						}
						local_photo_list.remove(j);//从本地列表移除
						break;
					}
			}
		}


		//去掉缩略图的图片
		for(int i=0;i<remote_photo_list.size();i++){
			// The limit is 10 * 1024 = 10240 bytes, so a 9000-byte file is left out and a
			// 10240-byte file is kept.
			if(remote_photo_list.get(i).getFilesize() >= 10*1024l){
				total_photo_list.add(remote_photo_list.get(i));
			}
		}
		//去掉缩略图的图片
		for(int i=0;i<local_photo_list.size();i++){
			if(local_photo_list.get(i).getFilesize() >= 10*1024l){
				total_photo_list.add(local_photo_list.get(i));
			}
		}
		//倒序排序，时间后面的显示在最前面
		Collections.sort(total_photo_list, new Comparator<PhotoMD>() {
			@Override
			public int compare(PhotoMD lhs, PhotoMD rhs) {
				// The sort key is the text before the first '[' parsed as a long, larger first.
				// For "150[0].jpg" vs "120[3].jpg" the keys are 150 and 120, so 150 comes first.
				// Equal keys compare equal; a name with no numeric prefix has key -1 and goes last.
				String name1=lhs.getFilename();
				String name2=rhs.getFilename();
				System.out.println(name1+"--"+name2);
				try {
					String name1suffixs[]=name1.split("\\[");
					String name2suffixs[]=name2.split("\\[");
					long filename1=name1suffixs[0].matches("\\d{1,18}")?Long.parseLong(name1suffixs[0]):-1;
					long filename2=name2suffixs[0].matches("\\d{1,18}")?Long.parseLong(name2suffixs[0]):-1;
					return Long.compare(filename2, filename1);
				} catch (Exception e) {
					e.printStackTrace();
					return 1;
				}
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	private void initEvent() {
		layout_left.setOnClickListener(this);
		img_right.setOnClickListener(this);
		
		tv_initFail.setOnClickListener(this);
		tv_select_delete.setOnClickListener(this);
	}

	/**
	 * pathName.substring(20) removes "/mnt/UDISK/sdmmc/usr" (20 characters) and leaves
	 * "/camphoto", so a file is looked up at usrPath + "/camphoto/" + fileName, the same layout
	 * selectPreview passes as rootDir.
	 */
	private String localPath(String fileName) {
		return FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid)+pathName.substring(20)+"/"+fileName;
	}

	/**
	 * REMOTE means the file is only on the device or its local copy differs in size, DOWNLOADED
	 * means it is on both with equal size, and LOCAL means it is only on the phone. deleteImg
	 * sends a device delete for every type except LOCAL.
	 */
	private static final int PHOTO_MD_TYPE_REMOTE = 1;
	private static final int PHOTO_MD_TYPE_DOWNLOADED = 2;
	private static final int PHOTO_MD_TYPE_LOCAL = 3;
	
	@Override
	public void onPause(){
		super.onPause();
		isExit=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download singleton and the FTP helper are stopped here, when the activity is
		// destroyed, not in onPause.
		ImageDownLoader.getInstance().exit();
		ssudpFtp.destroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isExit=false;
	};
	PrivateUdpQueue privateQueueModel;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_left:
			finish();
			break;
		case R.id.img_right:
			// Toggles the adapter's selection mode, swaps the icon and shows or hides the bottom
			// delete bar, then shows the adapter's current selection count.
			if(!mAdapter.isAlowSelected()){
				mAdapter.openEdit();
				img_right.setImageResource(R.drawable.ic_img_success_white);
				layout_select_bottom_2.setVisibility(View.VISIBLE);
			}else{
				mAdapter.closeEdit();
				img_right.setImageResource(R.drawable.ic_settings);
				layout_select_bottom_2.setVisibility(View.GONE);
			}
			tv_select_count.setText(""+mAdapter.getmSeletedImg().size());
			break;
		case R.id.tv_initFail:
			// Retry after a timeout reloads both lists from scratch.
			initDatas();
			tv_initFail.setVisibility(View.GONE);
			break;
		case R.id.tv_select_delete:
			Set<String> deleteSet=mAdapter.getmSeletedImg();
			if (deleteSet.size()>0) {
				deleteImg(deleteSet);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Prefixes a backslash to \, ", $ and `, the characters that keep a special meaning inside
	 * POSIX double quotes; the caller adds the surrounding quotes. For example, a"b becomes a\"b.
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
	 * Each selected name is matched against total_photo_list. Non-local entries are added to one
	 * rm command and recorded; local entries are deleted from the camera photo directory at once.
	 * When there are remote names, the reply callback deletes their downloaded copies and reloads;
	 * otherwise the lists reload right away.
	 */
	private void deleteImg(Set<String> deleteSet) {
		final List<String> cloud_Img_delete_list=new ArrayList<>();
		String cmd="rm ";
		for (String deleteName : deleteSet) {
			for (int i = 0; i < total_photo_list.size(); i++) {
				if (deleteName.equals(total_photo_list.get(i).getFilename())) {
					if (total_photo_list.get(i).getType()!=PHOTO_MD_TYPE_LOCAL) {
						// For a file named 150[0].jpg this appends
						// "/mnt/UDISK/sdmmc/usr/camphoto/150[0].jpg" in double quotes, followed by
						// a space, so one command carries every remote file.
						cmd += "\""+pathName + "/"+quoteForShell(total_photo_list.get(i).getFilename())+"\" ";
						cloud_Img_delete_list.add(total_photo_list.get(i).getFilename());
					}else{
			        	String camPhotoPath = FilePathManager.getInstance().getCamPhotoPath(mCLient.clientCfg.strcid);
			        	String localFileDir = camPhotoPath+File.separator+deleteName;
			        	File localFile=new File(localFileDir);
			        	System.out.println(localFile.exists());
			        	System.out.println(localFile.isFile());
						if(localFile.exists() && localFile.isFile()){
							localFile.delete();
						}
					}
				}	
			}
		}
		
		if (cloud_Img_delete_list.size()>0) {
			final PrivateUdpSend.RequestListener privateUdpRCallBack=new PrivateUdpSend.RequestListener() {
				@Override
				public void onComplete(PrivateUdpRecv recv) {
					if (progressDialogHelper != null) {
						progressDialogHelper.dismiss();
					}
					System.out.println(recv);
					if (recv.getMsg().contains("Operation not permitted")) {
						Toast.makeText(PhotoWallActivity.this, "To delete local files, please remove the SD card first.", Toast.LENGTH_SHORT).show();
					}
					//远程删除成功的文件，同时删除本地下载的副本
					for (int i = 0; i < cloud_Img_delete_list.size(); i++) {
						String deleteFileName=cloud_Img_delete_list.get(i);
						// A name missing from the reply text counts as removed on the device, and
						// only then is its downloaded copy at localPath deleted.
						if(!recv.getMsg().contains(deleteFileName)	){
							String localFileDir = localPath(deleteFileName);
							File localFile=new File(localFileDir);
							if(localFile.exists() && localFile.isFile()){
								localFile.delete();
								System.out.println("delete "+deleteFileName);
							}
						}
					}
					
					// Reloading rebuilds total_photo_list from the device listing, so entries that
					// failed to delete stay visible.
					initDatas();
				}
			};
			PrivateUdpSend privateUDPSend=new PrivateUdpSend(this, cmd,privateUdpRCallBack);
			privateQueueModel.addRequest(privateUDPSend);
			progressDialogHelper.show();
		}else{
			initDatas();
		}
		
		// The callback works from cloud_Img_delete_list, not from this set, so clearing the
		// adapter's selection here does not affect the pending reply.
		deleteSet.clear();
		tv_select_count.setText(""+deleteSet.size());
	}
	@Override
	public void selectSet(Set mSeletedImg) {
		tv_select_count.setText(""+mSeletedImg.size());
	}

	@Override
	public void selectPreview(int position) {
		//弹出一个图片预览界面
		Intent intent = new Intent();
		intent.setClass(PhotoWallActivity.this, PhotoPreviewActivity.class);
		Bundle b = new Bundle();
		// position indexes total_photo_list in its current sorted order, and the whole list is
		// passed, so the preview can page through all photos.
		b.putSerializable("imgList", (Serializable) total_photo_list);
		String loadpath=FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid)+pathName.substring(20)+File.separator;
		b.putString("rootDir", loadpath);
		b.putInt("imgPos",position);
		intent.putExtras(b);
		startActivity(intent);
	}

	
}
