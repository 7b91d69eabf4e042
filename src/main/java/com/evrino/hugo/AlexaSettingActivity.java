/*
 * Alexa settings screen for the connected device. The skill row first asks the device for its
 * Alexa status and then routes to the skill or sign-out screens when linked, or to
 * AlexaLoginActivity when not. The language row reads the device's current Alexa language, offers
 * a single-choice list with that language preselected, and sends the choice back. The video-skill
 * and information rows open their screens directly, and the back area finishes. Replies containing
 * "Error" are dropped once the wait dialog closes.
 */
package com.evrino.hugo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrino.hugo.util.Constent;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.util.Arrays;
import java.util.Locale;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;

public class AlexaSettingActivity extends BaseAppCompatActivity implements View.OnClickListener {
    PrivateUdpQueue privateQueueModel;
    private LinearLayout layout_left;
    private RelativeLayout ry_skill, ry_language, ry_video_skill;
    private RelativeLayout ry_information;
    private HubbleAlertDialog mAlertDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.alexa_setting_activity);
    }

    @Override
    protected void setUpView() {
        // initTitle and initView must find the rows before initEvent attaches click listeners to
        // them.
        initTitle();
        initGlink();
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    private void initGlink() {
        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    /**
     * Shows the wait dialog and asks the device for its current Alexa language; on success, the
     * value decoded by Constent.GET_ALEXA_LANGUAGE_RESPONSE goes to showDialog.
     */
    private void CheckAlexaLanguage() {
        mAlertDialog.show();


        PrivateUdpSend send = new PrivateUdpSend(this, Constent.GET_ALEXA_LANGUAGE_REQUEST(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv recv) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                if (!recv.getMsg().contains("Error")) {
                    String language_response = Constent.GET_ALEXA_LANGUAGE_RESPONSE(recv.getMsg());
                    showDialog(language_response);
                }
            }
        });

        privateQueueModel.addRequest(send);
    }


    private void CheckAlexaStatus() {
        mAlertDialog.show();


        PrivateUdpSend send = new PrivateUdpSend(this, Constent.GET_ALEXA_STATUS_REQUEST(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv recv) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                if (!recv.getMsg().contains("Error")) {
                    // Status 1 means linked: the locales in notSupportedLocales go to
                    // AlexaThings2TryActivity and all others go to AlexaEnableSkillActivity, both
                    // with type ALEXA_SIGNOUT. Any other status opens AlexaLoginActivity with an
                    // empty bundle.
                    int alexaStatus = Constent.GET_ALEXA_STATUS_RESPONSE(recv.getMsg());
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    if (alexaStatus == 1) {
                        String[] notSupportedLocales = new String[]{"de_DE", "es_ES", "es_US", "es_MX", "fr_FR", "ja_JP"};
                        // Compares the exact Locale.toString() value, so de_DE matches while de_AT
                        // does not.
                        if (Arrays.asList(notSupportedLocales).contains(Locale.getDefault().toString()))
                            intent.setClass(AlexaSettingActivity.this, AlexaThings2TryActivity.class);
                        else
                            intent.setClass(AlexaSettingActivity.this, AlexaEnableSkillActivity.class);
                        bundle.putInt("type", Constent.ALEXA_SIGNOUT);
                    } else {
                        intent.setClass(AlexaSettingActivity.this, AlexaLoginActivity.class);
                    }

                    intent.putExtras(bundle);
                    startActivity(intent);
                }


            }
        });

        privateQueueModel.addRequest(send);
    }

    /**
     * Titles come from alexa_language_title, but the selected index is read from
     * alexa_language_content, so both arrays must list the languages in the same order.
     */
    public void showDialog(final String language_response) {

        System.out.println(language_response);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Choose_Language));
        final String[] language_content = getResources().getStringArray(R.array.alexa_language_content);
        // -1 leaves no item checked when the device's language is not in the list; with duplicate
        // entries the last match wins because the loop never breaks.
        int checkedItem = -1;
        for (int i = 0; i < language_content.length; i++) {
            if (language_response.equals(language_content[i]))
                checkedItem = i;
        }
        builder.setSingleChoiceItems(R.array.alexa_language_title, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String language = language_content[which];
                setAlexaLanguage(language);
                dialog.dismiss();// 关闭对话框
            }
        });
        builder.create().show();

    }

    /**
     * Sends the chosen language code to the device; the reply only closes the wait dialog.
     */
    private void setAlexaLanguage(String language) {

        PrivateUdpSend send = new PrivateUdpSend(this, Constent.SET_ALEXA_LANGUAGE_REQUEST(language), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv recv) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                recv.getMsg().contains("Error");
            }
        });

        privateQueueModel.addRequest(send);
    }

    private void initView() {
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        ry_skill = (RelativeLayout) findViewById(R.id.ry_skill);
        ry_language = (RelativeLayout) findViewById(R.id.ry_language);
        ry_information = (RelativeLayout) findViewById(R.id.ry_information);
        ry_video_skill = (RelativeLayout) findViewById(R.id.ry_video_skill);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        ry_skill.setOnClickListener(this);
        ry_language.setOnClickListener(this);
        ry_information.setOnClickListener(this);
        ry_video_skill.setOnClickListener(this);
    }

    private void initTitle() {
        layout_left = (LinearLayout) findViewById(R.id.layout_left);

    }

    @Override
    public void onClick(View v) {
        // One Intent is built per click, but only the video-skill and information rows use it; the
        // other cases finish or start a device query.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.ry_skill:
                CheckAlexaStatus();
                break;
            case R.id.ry_video_skill:
                intent.setClass(this, VideoSkillInformationActivity.class);
                startActivity(intent);
                break;
            case R.id.ry_language:
                CheckAlexaLanguage();
                break;
            case R.id.ry_information:
                intent.setClass(this, AlexaSkillInformationActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }




}
