/*
 * Captures face photos through a CameraContainer, shows each shot for review, and saves accepted
 * shots as size-capped JPEG files named by ids reserved from the FaceRegModul passed in the
 * launching intent. onCreate reads that module, binds views, wires clicks, prepares the local
 * folder and creates a shutter-sound player. initView must run before initEvents and initPath,
 * because both use the view fields it fills. A shutter click disables the button until
 * onTakePictureEnd shows the preview. Saving writes the file and, after three saves or once the
 * module holds FaceConstent.MAX_SIZE ids, hands the module to FaceUploadActivity.
 */
package com.evrino.hugo.face.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.R;
import com.evrino.hugo.face.FaceUploadActivity;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.util.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.FilePathManager;

public class FaceMobileCameraActivity extends Activity implements
		View.OnClickListener, CameraContainer.TakePictureListener {
	public static final String TAG = "FaceMobileCameraActivity";
	private CameraContainer mContainer;
	private View mHeaderBar;
	private ImageButton mCameraShutterButton;
	private ImageView mSwitchCameraView;
	private RelativeLayout ly_picture;
	private ImageView img_pictrue;
	private Button btn_save, btn_cancel;
	private LinearLayout layout_left;
	private boolean mIsRecordMode = false;
	private final static int MY_PERMISSIONS_REQUEST_CAMERA = 1;
	private MediaPlayer shootMP;
	private FaceRegModul faRegModul;
	/**
	 * initPath drops the first ten characters, "/mnt/UDISK", so only "/facerec/preview/jpg" is
	 * appended to the local user folder.
	 */
	private static String remotePath = "/mnt/UDISK/facerec/preview/jpg";
	private String localPath = "";
	private boolean isRecording = false;
	/**
	 * Compared in compress against the byte length integer-divided by 1024.
	 */
	private int maxSize = 200;// kb
	private String mSaveRoot;
	private TextView tv_camera_header_title;
	/**
	 * Counts files written by this activity instance; it sets the next title prompt and ends the
	 * session at three.
	 */
	private int savedCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		initData();
		initView();
		initEvents();
		initPath();
		initMediaPlayer();
	}

	private void initMediaPlayer() {
    	/* 设置音量 */
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Raises the music stream to its maximum with no flags, so the volume changes without any
		// system volume UI.
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				0);
		shootMP = new MediaPlayer();
	}

	private void hideStatus() {
		Window window = getWindow();
		View view = window.getDecorView();
		/*当系统版本为4.4或者4.4以上时可以隐藏导航栏*/
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		} else {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE       |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION      |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN           |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION             |                           //  hide system bar
					View.SYSTEM_UI_FLAG_FULLSCREEN                  |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	private void initData() {
		// The intent extras must be present and hold "faRegModul"; otherwise the println calls
		// below throw a NullPointerException.
		faRegModul = (FaceRegModul) getIntent().getExtras().getSerializable("faRegModul");

		System.out.println(faRegModul.getPhoto_use_id());
		System.out.println(faRegModul.getPhoto_left_id());
	}

	private void initPath() {

		mSaveRoot = "camtemp";
		// The container receives only the relative name "camtemp"; accepted photos are written
		// separately under localPath.
		mContainer.setRootPath(mSaveRoot);
		// For example, if getUsrPath returns U, photos go to U + "/facerec/preview/jpg".
		localPath = FilePathManager.getInstance().getUsrPath(DataUtils
				.get_DefaultCamStrcid(this)) + remotePath.substring(10);
		File localDir = new File(localPath);
		if (!localDir.exists()) {
			localDir.mkdirs();
		}
		// For a new registration, every file left in the folder is deleted so earlier captures do
		// not mix with this session.
		if (getIntent().getExtras().getBoolean("isNew")) {         //    new
			File[] files = localDir.listFiles();                       //    del
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// For an existing registration, leaving also opens the upload screen with the module,
		// including ids reserved here.
		if (getIntent().getExtras().getBoolean("isNew")) {
			finish();
		} else {
			goToUplaod();
		}

	}

	private void initEvents() {

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		mCameraShutterButton.setOnClickListener(this);
		mSwitchCameraView.setOnClickListener(this);
		layout_left.setOnClickListener(this);
	}

	private void initView() {
		mHeaderBar = findViewById(R.id.camera_header_bar);
		mContainer = (CameraContainer) findViewById(R.id.container);
		mCameraShutterButton = (ImageButton) findViewById(R.id.btn_shutter_camera);
		mSwitchCameraView = (ImageView) findViewById(R.id.btn_switch_camera);
		ly_picture = (RelativeLayout) findViewById(R.id.ly_picture);
		img_pictrue = (ImageView) findViewById(R.id.img_pictrue);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		layout_left = (LinearLayout) findViewById(R.id.layout_left);
		tv_camera_header_title = (TextView) findViewById(R.id.tv_camera_header_title);
	}

	public boolean CameraPermission() {                                                     //    requests the camera permission if missing; always returns false
		if (Build.VERSION.SDK_INT >= 23) {
			//  6.0
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {         //  if not granted
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
			}
		}
		return false ;
	}

	public void shootSound() {
		try {
			// The player is reused for every shot, so it is reset to the idle state before a new
			// data source can be set. Only IOException is caught.
			shootMP.reset();
			shootMP.setDataSource(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			shootMP.setVolume(1.0f, 1.0f);
			shootMP.prepare();
			shootMP.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		shootMP.stop();
		shootMP.release();
		// Cleared so that any later use of the released player fails at once.
		shootMP = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				// Discards the shot by hiding the preview; nothing is written and no id is
				// reserved.
				ly_picture.setVisibility(View.GONE);
				break;
			case R.id.btn_shutter_camera:
				shootSound();
				// Stays disabled until onTakePictureEnd re-enables it, so a second capture cannot
				// start while one is pending.
				mCameraShutterButton.setClickable(false);
				mContainer.takePicture(this);
				break;
			case R.id.btn_switch_camera:
				mContainer.switchCamera();
				break;
			case R.id.btn_save:
				// The preview is hidden first; savePhoto then reads the bitmap the ImageView still
				// holds.
				ly_picture.setVisibility(View.GONE);
				savePhoto();
				break;
			case R.id.layout_left:
				if (getIntent().getExtras().getBoolean("isNew")) {
					finish();
				} else {
					goToUplaod();
				}
				break;

			default:
				break;
		}
	}

	private void savePhoto() {
		// Relies on onTakePictureEnd having set a bitmap, so the drawable is a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) img_pictrue.getDrawable()).getBitmap();
		// A null id is treated as no free slot, which only shows "Complete" and writes nothing.
		String photoId = faRegModul.addPhoto_use_id();
		if (photoId != null) {
			File photoFile = new File(localPath + File.separator
					+ photoId + FileOperateUtil.createFileNmae(".jpg"));
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(photoFile);
				fos.write(compress(bitmap).toByteArray());
				fos.flush();
				fos.close();
				savedCount++;
				// Moves the header prompt to the next pose: count 1 shows Left_Side and count 2
				// shows Right_Side. Count 3 changes nothing because the check below leaves the
				// screen.
				setTakePhotoTips(savedCount);
			} catch (Exception e) {
				e.printStackTrace();
				// The stream is closed, the partial file removed and the reserved id given back.
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e1) {
				}
				photoFile.delete();
				faRegModul.deletePhoto_use_id(photoId);
				Toast.makeText(FaceMobileCameraActivity.this, getString(R.string.Fail), Toast.LENGTH_SHORT).show();
			}

			// Runs after failures too, so the module's id count alone can end the session.
			if (faRegModul.getPhoto_use_id().size() >= FaceConstent.MAX_SIZE || savedCount >= 3) {
				Toast.makeText(FaceMobileCameraActivity.this, "Finish", Toast.LENGTH_SHORT).show();
				goToUplaod();
			}
		} else {
			Toast.makeText(FaceMobileCameraActivity.this, "Complete", Toast.LENGTH_SHORT).show();
		}
	}

	public void setTakePhotoTips(int count) {
		if (count == 0) {
			tv_camera_header_title.setText(getString(R.string.Front));
		} else if (count == 1) {
			tv_camera_header_title.setText(getString(R.string.Left_Side));
		} else if (count == 2) {
			tv_camera_header_title.setText(getString(R.string.Right_Side));

		}
	}

	public ByteArrayOutputStream compress(Bitmap bitmap) {
		ByteArrayOutputStream ims = new ByteArrayOutputStream();
		// The first pass uses quality 100. Later passes use 96, 93 and so on down to 0, and the
		// loop stops when the next value would be -3. At quality 0 the result is returned even if
		// it is still too large.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ims);
		int options = 99;
		//判断如果图片大于maxSize,则再次进行压缩
		while (ims.toByteArray().length / 1024 > maxSize) { //循环判断如果压缩后图片是否大于maxSize,大于继续压缩
			options -= 3;//每次都减少3
			if (options < 0) break;
			ims.reset(); //重置ims即清空ims
			bitmap.compress(Bitmap.CompressFormat.JPEG, options,
					ims);//这里压缩options%，把压缩后的数据存放到ims中
		}
		return ims;
	}

	public void goToUplaod() {                                                              //    jump to upload activity
		Intent intent = new Intent();
		intent.setClass(FaceMobileCameraActivity.this, FaceUploadActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("faRegModul", faRegModul);
		intent.putExtras(mBundle);
		// The module travels as a serialized extra. finish() removes the camera screen, so
		// pressing back does not return to it.
		startActivity(intent);
		finish();
	}

	@Override
	public void onTakePictureEnd(Bitmap bm) {
		// Re-enables the shutter that the click disabled and shows the preview overlay with the
		// new shot for Save or Cancel.
		mCameraShutterButton.setClickable(true);
		ly_picture.setVisibility(View.VISIBLE);
		img_pictrue.setImageBitmap(bm);
	}

	@Override
	public void onAnimtionEnd(Bitmap bm, boolean isEmpty) {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
