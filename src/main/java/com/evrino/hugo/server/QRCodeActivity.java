/*
 * Shows a QR code carrying Wi-Fi credentials for a device to scan. setUpData builds the text from
 * the ssid, pwd and phone extras. After the first layout pass, the image view's smaller side sets
 * the size of the bitmap from DensityUtil.createQRImage. Tapping the code opens BigQRCodeActivity
 * with a shared-element transition, the restart text tears down the shared singletons and
 * relaunches HelloActivity, and the back area simply finishes.
 */
package com.evrino.hugo.server;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.HelloActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.server.util.ServerGroup;
import com.evrino.hugo.util.DensityUtil;

import www.glinkwin.com.glink.database.DeviceList;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Payload for both QR images: a "[wifi]" line followed by the ssid, the password and the
     * phone, each ending in a newline.
     */
    String content = "";

    private ImageView img_qrcode;
    private TextView tv_qrcode_restart;
    private ImageView left_img;
    private TextView back_title;
    private TextView center_title;
    private LinearLayout layout_left;
    private String phone="";
    private String pwd = "";
    private String ssid = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        // Keeps the screen on and sets this window's brightness before the layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setLight(QRCodeActivity.this,100);
        setContentView(R.layout.activity_smartconfig_qrcode);

    }
    @Override
    protected void setUpView() {
        initView();
        initTitle();
        initEvent();
    }
    public void FangDa() {
        Intent intent = new Intent(this, BigQRCodeActivity.class);
        intent.putExtra("content", content);
        // Shared-element transition of the QR code image, named "share"
        ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(this, img_qrcode, "share");
        startActivity(intent, transitionActivityOptions.toBundle());
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        back_title = (TextView) findViewById(R.id.back_title);
        center_title = (TextView) findViewById(R.id.center_title);
        left_img.setVisibility(View.VISIBLE);
        back_title.setText(getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);

        center_title.setText(getString(R.string.WIFI_QRcode_title));

        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        layout_left.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

        Intent intent=this.getIntent();
        ssid = intent.getStringExtra("ssid");
        pwd = intent.getStringExtra("pwd");
        phone = intent.getStringExtra("phone");
        // A missing extra comes back null and is joined in as the text "null". Example: ssid Home,
        // pwd abc and phone 123 give "[wifi]\nHome\nabc\n123\n".
        content ="[wifi]\n"+ ssid +"\n" + pwd + "\n"+ phone +"\n";
    }

    private void initEvent() {
        // The view has no size until it is laid out, so the bitmap waits for the first global
        // layout. side is the smaller dimension, so 600 by 480 gives a 480 square. The listener
        // then removes itself, so the code is drawn once.
        img_qrcode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = img_qrcode.getHeight();
                int width  = img_qrcode.getWidth();
                int side = width>height?height:width;

                img_qrcode.setImageBitmap(DensityUtil.createQRImage(content,side,side));
                img_qrcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        tv_qrcode_restart.setOnClickListener(this);
        img_qrcode.setOnClickListener(this);
    }

    private void initView() {
        img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
        tv_qrcode_restart = (TextView) findViewById(R.id.tv_qrcode_restart);
    }
    private void setLight(Activity context,int brightness) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        // Window brightness runs from 0 to 1, so the 0 to 255 value is scaled down: 100 becomes
        // about 0.39.
        lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
        context.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_qrcode:{
                FangDa();
                break;
            }
            case R.id.tv_qrcode_restart:
                // Destroys the server group, the device list and the global state. finishAffinity
                // then clears this task's screens before HelloActivity starts over.
                ServerGroup.getInstance().destroy();
                Intent intent = new Intent();
                intent.setClass(QRCodeActivity.this,HelloActivity.class);
                DeviceList.getInstance().destroyGlinkGroup();
                Global.getInstance().destroyGlobal();
                finishAffinity();
                startActivity(intent);
                break;
            case R.id.layout_left: {
                finish();
                break;
            }
        }
    }

}
