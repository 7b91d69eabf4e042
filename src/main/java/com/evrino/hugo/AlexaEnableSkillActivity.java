/*
 * Shows a screen whose left control closes it and whose right control either returns home or signs
 * the robot out of Alexa, depending on the "type" extra read once in setUpView. onClick sends
 * every tap through that stored type. Sign-out goes as one JSON request through the shared
 * PrivateUdpQueue. A "Please wait" dialog stays up until the reply's onComplete dismisses it, then
 * either shows the error text or opens AlexaLoginActivity.
 */
package com.evrino.hugo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.util.Constent;
import com.evrino.hugo.view.HubbleAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;

/**
 * Tells the user to enable the robot's skill in the Alexa app, once Alexa is linked. The "type"
 * extra decides the title's right-hand action as on AlexaThings2TryActivity: ALEXA_DONE returns to
 * the home screen, ALEXA_SIGNOUT signs the robot out of Alexa, any other type hides it.
 */
public class AlexaEnableSkillActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private LinearLayout layout_left;
    private TextView right_tv;
    private int type;
    private HubbleAlertDialog mAlertDialog;
    PrivateUdpQueue privateQueueModel;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.alexa_enable_skill_activity);
    }

    @Override
    protected void setUpView() {
        // A missing extra reads as 0, which hides the right control unless 0 matches one of the
        // two constants.
        type = getIntent().getIntExtra("type", 0);
        privateQueueModel = PrivateUdpQueue.getInstance();
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        right_tv = (TextView) findViewById(R.id.right_tv);
        if (type == Constent.ALEXA_DONE) {
            right_tv.setText(getString(R.string.Done));
        } else if (type == Constent.ALEXA_SIGNOUT) {
            right_tv.setText(getString(R.string.Sign_out));
        } else {
            // Once the control is hidden it cannot be tapped, so onClick only reaches signOutAlexa
            // when type is ALEXA_SIGNOUT.
            right_tv.setVisibility(View.GONE);
        }
        layout_left.setOnClickListener(this);
        right_tv.setOnClickListener(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.right_tv:
                if (type == Constent.ALEXA_DONE) {
                    backToHome();
                } else {
                    signOutAlexa();
                }
                break;
            default:
                break;
        }
    }

    /** Finishes onto MainActivity when a task holds it, else starts it in place of this task. */
    private void backToHome() {
        Intent intent = new Intent(this, MainActivity.class);
        ComponentName cn = intent.resolveActivity(getPackageManager());
        boolean running = false;
        if (cn != null) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Looks through at most ten running tasks and matches each task's base activity
            // against the component MainActivity resolves to.
            for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(10)) {
                if (task.baseActivity.equals(cn)) {
                    running = true;
                    break;
                }
            }
        }
        // If no task is rooted at MainActivity, it is started and finishAffinity closes this
        // activity and those below it with the same affinity, so Back cannot return here.
        // Otherwise finishing alone uncovers the running MainActivity.
        if (!running) {
            startActivity(intent);
            finishAffinity();
        } else {
            finish();
        }
    }

    /** Sends the robot the Alexa logout; on success the login screen replaces this one. */
    private void signOutAlexa() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "logout");
            jsonObject.put("cmd_id", 794);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request text is Constent.ALEXA_STR followed by the JSON object, whose cmd is
        // "logout" and cmd_id is 794.
        PrivateUdpSend privateSend = new PrivateUdpSend(this, Constent.ALEXA_STR + jsonObject.toString(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv privateUdpMsg) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();
                // The reply counts as a failure when its text contains "Error" anywhere, and that
                // raw text is shown. Any other reply counts as success.
                if (privateUdpMsg.getMsg().contains("Error")) {
                    Toast.makeText(AlexaEnableSkillActivity.this, privateUdpMsg.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(AlexaEnableSkillActivity.this, AlexaLoginActivity.class);
                    intent.putExtras(new Bundle());
                    startActivity(intent);
                    finish();
                }
            }
        });
        // The dialog is shown only after the request is queued, and onComplete dismisses it.
        privateQueueModel.addRequest(privateSend);
        mAlertDialog.show();
    }
}
