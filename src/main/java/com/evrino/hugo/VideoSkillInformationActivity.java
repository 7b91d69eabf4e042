/*
 * Activity for the video skill information layout. The only behaviour it sets up is the back area,
 * which closes the screen. setUpView runs initGlink, initView and initEvent in that order.
 * initGlink fetches the shared PrivateUdpQueue instance, and initView creates the wait dialog and
 * finds the back layout.
 */
package com.evrino.hugo;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.view.HubbleAlertDialog;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;

public class VideoSkillInformationActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private LinearLayout layout_left;
    private TextView tv_enable_skill_web;
    private TextView tv_tips5;
    private TextView right_tv;
    private HubbleAlertDialog mAlertDialog;
    private int type;

    PrivateUdpQueue privateQueueModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.video_skill_info_activity);
    }

    @Override
    protected void setUpView() {
        // initView must run before initEvent, because initEvent sets a listener on layout_left,
        // which stays null until initView finds it.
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
        // Obtained from the library's getInstance accessor rather than created by this screen.
        privateQueueModel = PrivateUdpQueue.getInstance();
    }


    private void initView() {
        mAlertDialog = new HubbleAlertDialog(this,getString(R.string.Please_wait));
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
    }



    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {

        // Only the back area is handled, and it finishes the activity.
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            default:
                break;
        }

    }

}
