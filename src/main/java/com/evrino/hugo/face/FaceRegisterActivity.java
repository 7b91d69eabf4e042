/*
 * Shows the device's live video full-screen, turns swipes on the screen into motor commands, and
 * asks the device to take a photo for face registration. Messages from the video view arrive on
 * mHandler and go to messageProcess: message 1 resizes the video container, and a take-photo reply
 * either opens FaceConfirmActivity with the same FaceRegModul or not, and the screen closes in
 * both cases. The photo request goes out through the shared SSUDPClient from Global, and the reply
 * comes back asynchronously through that handler.
 */
package com.evrino.hugo.face;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.face.util.FaceConstent;
import com.evrino.hugo.util.DensityUtil;

import org.json.JSONObject;

import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

public class FaceRegisterActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout videoLayout;
	
	SSUDPClient mClient;
	
	SYWRealVideoViewGL mView;
	
	RelativeLayout layoutVideoView;
	
	FFmpeg decoder;
	SYWMediaRecord fileRecord;
	

	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	Button imageButtonPhoto;	
	private LinearLayout layout_left;
	private Intent parIntent;
	private FaceRegModul faRegModul;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void setUpContentView() {
		// Keeps the display awake while the live video is shown.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must run before setContentView below, because requestWindowFeature fails once content
		// has been added.
		hideStatusBar();
	    final DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    setContentView(R.layout.face_register_activity);
	}
	@Override
	protected void setUpView() {
		// The registration model passed in under "faRegModul" is reused for the photo request and
		// forwarded to the confirm screen; a missing extras bundle throws here.
		faRegModul = (FaceRegModul) getIntent().getExtras().getSerializable("faRegModul");
		videoLayout =  (LinearLayout) findViewById(R.id.videoview_tool_layout);	
		layoutVideoView = (RelativeLayout)findViewById(R.id.videoview);

		imageButtonPhoto = (Button) findViewById(R.id.imageButtonPhoto);
		imageButtonPhoto.setOnClickListener(this);
		layout_left = (LinearLayout) findViewById(R.id.layout_left);
		layout_left.setOnClickListener(this);

		mClient=Global.getInstance().getSsudpClient();
		
		// The no-argument Handler binds to the looper of the thread running setUpView, so
		// messageProcess touches views on that thread.
		Handler mHandler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
			     super.handleMessage(msg);
			 }
		};
		// The view is sized to the true screen pixels, and the same two values become total_x and
		// total_y for scaling swipes.
		mView = new SYWRealVideoViewGL(FaceRegisterActivity.this,mHandler,mClient,DensityUtil.getTruelyWidthPx(this),DensityUtil.getTruelyHeightPx(this));
		
		total_x=DensityUtil.getTruelyWidthPx(this);
		total_y=DensityUtil.getTruelyHeightPx(this);
		
		// Index 0 puts the video first among the container's children, so it is drawn beneath the
		// others.
		layoutVideoView.addView(mView,0);
	}

	@Override
	protected void setUpData(Bundle savedInstanceState) {}
	
	void messageProcess(Message msg){
		Bundle bundle;
		String result;
		JSONObject jsonRoot;
		bundle=msg.getData();
		switch(msg.what){
		case 1: // resize the video view to the size given in arg1/arg2
			Log.e("messageProcess", "messageProcess");
			ViewGroup.LayoutParams params=layoutVideoView.getLayoutParams();
			params.width=msg.arg1;
			params.height=msg.arg2;
			layoutVideoView.setLayoutParams(params);
			break;
			
		case FaceConstent.FACE_REG_FLAG: // JSON command received from the device
			result=msg.getData().getString("result");
			try {
				jsonRoot=new JSONObject(result);
				String strcmd=jsonRoot.getString("cmd");
				// Other commands are ignored, and parse errors are only printed.
				if(strcmd.equals(FaceConstent.takephoto_response)){
					// When extraction reports failure, no confirm screen opens, but the finish
					// below still runs.
					if(FaceConstent.extract_takephoto_response(jsonRoot)){
						Intent intent = new Intent();
						Bundle bund = new Bundle();
						bund.putSerializable("faRegModul", faRegModul);				
						intent.setClass(FaceRegisterActivity.this, FaceConfirmActivity.class);
						intent.putExtras(bund);
						startActivity(intent);
					}
					FaceRegisterActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		break;
		}
	}
	private boolean isExit=false;
	private void hideStatusBar(){
        //设置activity为全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	private int prev_x,prev_y;
	int total_x,total_y;
	private boolean isMoveing=false;
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// The base result is returned unchanged; swipe handling only adds motor commands as a side
		// effect.
		boolean result =super.onTouchEvent(event);

		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			this.isMoveing=false;
			this.prev_x=(int) event.getX();
			this.prev_y=(int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Converts the swipe into thousandths of the screen size; a 540 px drag on a 1080 px
			// wide screen gives x = 500.
			int x= (int) ((event.getX()-prev_x)/total_x*1000);
			int y= (int) ((event.getY()-prev_y)/total_y*1000);
			// A gesture under 5 thousandths on both axes counts as a tap, even if MOVE events
			// arrived.
			if(Math.abs(x)<5&&Math.abs(y)<5)
				this.isMoveing=false;
			if(this.isMoveing){
				this.isMoveing=false;
				// The larger axis wins and its signed amount is sent, with axis byte 0 for
				// horizontal and 1 for vertical; x = 500, y = -20 sends motorMotion(500, 0).
				if(Math.abs(x)>Math.abs(y))
					mClient.motorMotion(x, (byte) 0);
				else
					mClient.motorMotion(y, (byte) 1);
			}	
			break;
		case MotionEvent.ACTION_MOVE:
			// Any MOVE between DOWN and UP marks the gesture as a drag.
			this.isMoveing=true;
			break;
		}
		return result;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonPhoto:
			// Sends the take-photo request only; the outcome is handled later in messageProcess
			// under FACE_REG_FLAG.
			mClient.setFaceRegJson(FaceConstent.takephoto_request(faRegModul));
			break;
		case R.id.layout_left:
			finish();
			break;
		}
	}

}
