/*
 * Asks the user to power on the device, then runs SmartConfigActivity for a result and routes by
 * the result code it returns. RESULT_RETURN_MAIN goes back to MainActivity, reusing it when it is
 * already the root of a running task. RESULT_RETURN_ALEXA replaces this screen with the imported
 * login activity, and any other code leaves this screen open.
 */
package com.evrino.hugo.server;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrino.hugo.AlexaLoginActivity;
import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.R;

import java.util.List;

public class NetManagerActivity extends BaseAppCompatActivity implements View.OnClickListener{
    /**
     * The two result codes are package-visible, so other classes in this package can return them.
     * onActivityResult compares only the result code, never this request code.
     */
    private static final int REQUEST_SMARTCONFIG = 10003;
    static final int RESULT_RETURN_ALEXA = 10004;
    static final int RESULT_RETURN_MAIN = 10005;

    private TextView hugo_power_continue;
    private TextView hugo_power_cancel;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_hugo_power_on);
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
        hugo_power_continue.setOnClickListener(this);
        hugo_power_cancel.setOnClickListener(this);
    }

    private void initView() {
        hugo_power_continue = (TextView) findViewById(R.id.hugo_power_continue);
        hugo_power_cancel = (TextView) findViewById(R.id.hugo_power_cancel);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.hugo_power_continue:
                Intent  intent=new Intent();
                intent.setClass(this,SmartConfigActivity.class);
                startActivityForResult(intent,REQUEST_SMARTCONFIG);
                break;
            case R.id.hugo_power_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two result codes differ, so at most one of the two branches runs for a given result.
        if(resultCode == RESULT_RETURN_MAIN){
            Intent intent_1 = new Intent(NetManagerActivity.this,MainActivity.class);
            ComponentName componentName = intent_1.resolveActivity(getPackageManager());
            boolean isExist = false;
            if (componentName != null) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks inspects at most 10 tasks. If MainActivity is the base of one,
                // finishing returns to it; otherwise the task is cleared and a fresh MainActivity
                // is started.
                List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(10);
                for (ActivityManager.RunningTaskInfo info : taskInfos) {
                    if (info.baseActivity.equals(componentName)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist){
                finishAffinity();
                startActivity(intent_1);
            }else {
                finish();
            }
        }
        if(resultCode == RESULT_RETURN_ALEXA) {
            Intent intent_2=new Intent();
            Bundle bundle=new Bundle();
            intent_2.setClass(NetManagerActivity.this,AlexaLoginActivity.class);
            intent_2.putExtras(bundle);
            // The bundle attached to the intent is empty.
            finish();
            startActivity(intent_2);
        }
    }
}
