/*
 * Static Alexa skill information screen: the alexa_skill_info_activity layout carries the content,
 * and the only wired control is the back area, which finishes the activity. setUpView obtains the
 * UDP queue and the wait dialog alongside the views.
 */
package com.evrino.hugo;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.view.HubbleAlertDialog;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;

public class AlexaSkillInformationActivity extends BaseAppCompatActivity implements View.OnClickListener {
    PrivateUdpQueue privateQueueModel;
    private LinearLayout layout_left;
    private int type;
    private TextView right_tv;
    private HubbleAlertDialog mAlertDialog;
    private TextView tv_enable_skill_web;
    private TextView tv_tips5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.alexa_skill_info_activity);
    }

    @Override
    protected void setUpView() {
        // initView has to run before initEvent, which attaches the click listener to the
        // layout_left that initView finds.
        initGlink();
        initView();
        initEvent();

    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {


    }


    private void initEvent() {
        layout_left.setOnClickListener(this);
    }

    private void initGlink() {
        privateQueueModel = PrivateUdpQueue.getInstance();
    }


    private void initView() {
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        layout_left = (LinearLayout) findViewById(R.id.layout_left);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }
}
