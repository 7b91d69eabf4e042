/*
 * Shows the string passed in the launching Intent's content extra as a large square QR code, with
 * the screen kept on and its brightness fixed. Setup wires the view, the click listener and the
 * handler; data setup then waits for the first layout pass and posts message 0x110, and the
 * handler builds a bitmap sized to the ImageView's shorter side. Tapping the image closes the
 * activity.
 */
package com.evrino.hugo.server;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.util.DensityUtil;

public class BigQRCodeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView img_qrcode;
    private String content ="";
    private Handler handler;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    protected void setUpContentView() {
        // Keeps the display awake while the code is on screen; the brightness set below is applied
        // through this window's attributes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setLight(this, 100);
        setContentView(R.layout.activity_smartconfig_qrcode_big);
    }

    private void setLight(Activity mActivity, int level ) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        // Maps a 0 to 255 level onto the 0 to 1 range that screenBrightness uses: 100 gives
        // 100/255, about 0.39, and 255 gives 1.0.
        lp.screenBrightness = Float.valueOf(level) * (1f / 255f);
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvents();
        initHandler();
    }

    private void initHandler() {
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0x110:
                        // Width and height are read only after layout, when they are known; the
                        // smaller one is used for both sides, so a 600 by 400 view gets a 400 by
                        // 400 code.
                        int wid = img_qrcode.getWidth();
                        int height = img_qrcode.getHeight();
                        if(wid > height){
                            wid = height;
                        }
                        Bitmap qrCode = DensityUtil.createQRImage(content, wid, wid);
                        img_qrcode.setImageBitmap(qrCode);
                        break;
                }

            }
        };

    }


    @Override
    protected void setUpData(@Nullable Bundle savedInstanceState) {
        initData();
    }

    /**
     * Uses img_qrcode and handler, so setUpView must already have run.
     */
    private void initData() {
        content = getIntent().getStringExtra("content");
        ViewTreeObserver observer = img_qrcode.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener after the first callback means the code is generated once,
                // not on every later layout pass.
                handler.sendEmptyMessage(0x110);
                img_qrcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initEvents() {
        img_qrcode.setOnClickListener(this);
    }

    private void initView() {
        img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_qrcode:

                finishAfterTransition();
                break;
        }
    }
}
