/*
 * Entry screen offering sign-in, sign-up and a web page about the device. The base class hooks
 * load the layout, then setUpView looks up the clickable views and registers this activity as
 * their one click listener. Its switch on view id sends each tap to LoginActivity,
 * RegisterActivity or an external viewer.
 */
package com.evrino.hugo.server;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.R;

public class LauncherActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private RelativeLayout mParent;
    private Button mLoginButton;
    private Button mSignUpButton;
    private TextView hugoMore;
    private TextView learnMore;
    private String remoteMqttUrl;
    private String mqttTopic;


    private IntentFilter mIntentFilter;
    private BroadcastReceiver mLoginSuccessReceiver;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_launch_hugo);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    private void initEvent() {
        mLoginButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);
        learnMore.setOnClickListener(this);
    }

    private void initView() {
        mParent = findViewById(R.id.activity_launch_parent);
        mLoginButton = findViewById(R.id.activity_launch_login);
        mSignUpButton = findViewById(R.id.activity_launch_signup);
        learnMore = findViewById(R.id.activity_launch_more_abt_hugo);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.activity_launch_login:
                startActivity(new Intent(LauncherActivity.this,LoginActivity.class));
                break;
            case R.id.activity_launch_signup:
                startActivity(new Intent(LauncherActivity.this,RegisterActivity.class));
                break;
            case R.id.activity_launch_more_abt_hugo:
                // ACTION_VIEW with a web URI hands the page to whatever app handles it, usually a
                // browser, outside this app's own screens.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/robot"));
                startActivity(intent);
                break;
        }
    }
}
