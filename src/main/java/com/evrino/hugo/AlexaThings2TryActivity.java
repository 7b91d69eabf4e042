/*
 * Shows a tip text with an inline link and a title-bar action whose role comes from the "type"
 * extra. The base class calls setUpView, which reads that extra before building the title, so the
 * action label and its click behaviour both follow it. It then takes the shared PrivateUdpQueue,
 * adds the styled link to the tip and wires the clicks. The right action either sends a logout
 * command through the UDP queue, with a wait dialog shown until the reply comes back, or, in done
 * mode, chooses the next screen from the exact default locale string.
 */
package com.evrino.hugo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.util.Constent;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;

public class AlexaThings2TryActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private LinearLayout layout_left;
	private TextView right_tv;
	/**
	 * Mode from the launching intent: Constent.ALEXA_DONE, Constent.ALEXA_SIGNOUT, or any other
	 * value, which hides the right action.
	 */
	private int type;
	private HubbleAlertDialog mAlertDialog;
	private TextView tv_tips4;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setUpContentView() {
		setContentView(R.layout.alexa_things2try_activity);
	}

	@Override
	protected void setUpView() {
		// The launching intent must carry an extras bundle, and a missing "type" key reads as 0.
		// It is read first because initTitle and onClick both branch on it.
		type = this.getIntent().getExtras().getInt("type", 0);
		initTitle();
		initGlink();
		initView();
		initEvent();

	}

	@Override
	protected void setUpData(Bundle savedInstanceState) {
	}

	PrivateUdpQueue privateQueueModel;

	private void initGlink() {
		privateQueueModel = PrivateUdpQueue.getInstance();

	}

	private void initView() {
		// Created here but shown only by signOutAlexa, and dismissed in that request's reply
		// callback.
		mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
		tv_tips4 = (TextView)findViewById(R.id.tv_tips4);
		SpannableString spTips4 = new SpannableString(tv_tips4.getText().toString());

		// A single span object, drawn without an underline and in a fixed colour, that opens its
		// URL when tapped once the movement method below is set.
		URLSpan hugPlusLink = new URLSpan("https://www.amazon.com/dp/B00P03D4D2"){
			@Override
			public void updateDrawState(TextPaint paint) {
				super.updateDrawState(paint);
				paint.setUnderlineText(false);
				paint.setColor(Color.parseColor("#31C4F3"));
			}
		};
		String mTips4String = tv_tips4.getText().toString();
		// The phrase to link depends on the full locale string because the layout text is
		// translated. The end offset is the phrase length: 12 characters in the first two branches
		// and 9 in the last. A phrase not found (-1) leaves the text unlinked.
		if (Locale.getDefault().toString().equals("es_US") || Locale.getDefault().toString().equals("es_ES") || Locale.getDefault().toString().equals("es_MX")) {
			int startIndex = mTips4String.indexOf("app de Alexa");
			if (startIndex != -1)
				spTips4.setSpan(hugPlusLink, startIndex, startIndex + 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else if (Locale.getDefault().toString().equals("fr_FR") || Locale.getDefault().toString().equals("ja_JP")) {
			int startIndex = mTips4String.indexOf("Amazon Alexa");
			if (startIndex != -1)
				spTips4.setSpan(hugPlusLink, startIndex, startIndex + 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			int startIndex = mTips4String.indexOf("Alexa App");
			if (startIndex != -1)
				spTips4.setSpan(hugPlusLink, startIndex, startIndex + 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		int startIndex = mTips4String.indexOf("Alexa App");
		if (startIndex != -1)
			spTips4.setSpan(hugPlusLink, startIndex, startIndex + 9, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// The movement method makes the span react to taps, and the transparent highlight hides
		// the press colour.
		tv_tips4.setMovementMethod (LinkMovementMethod.getInstance());
		tv_tips4.setHighlightColor(Color.TRANSPARENT);
		// The spans were built on a copy, so the text must be set again for them to show.
		tv_tips4.setText(spTips4);

	}

	/**
	 * 为每个id设置监听器
	 */
	private void initEvent() {
		layout_left.setOnClickListener(this);
		right_tv.setOnClickListener(this);
	}

	/**
	 * 标题栏
	 */
	private void initTitle() {
		layout_left = (LinearLayout) findViewById(R.id.layout_left);
		right_tv = (TextView) findViewById(R.id.right_tv);
		// Done mode shows Done and sign-out mode shows Sign out. Any other type hides the view, so
		// onClick never sees it.
		if (type == Constent.ALEXA_DONE) {
			right_tv.setText(getResources().getString(R.string.Done));
		}else if (type == Constent.ALEXA_SIGNOUT){
			right_tv.setText(getResources().getString(R.string.Sign_out));
		}else{
			right_tv.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.layout_left:
				finish();
				break;
			case R.id.right_tv:
				// Only sign-out mode leaves the view visible, so in practice this branch runs for
				// that mode.
				if(type != Constent.ALEXA_DONE){
					signOutAlexa();
				}else {
					// The match is on the full locale string. For example, fr_FR skips the skill
					// screen and goes to initComplete, while en_US or de_AT opens
					// AlexaEnableSkillActivity.
					String[] mNotSupports = new String[]{"de_DE",
														"es_ES",
														"es_US",
														"es_MX",
														"fr_FR",
														"ja_JP"};
														
					List<String> mList = Arrays.asList(mNotSupports);
					String mLang = Locale.getDefault().toString();
					if (mList.contains(mLang)) {
						DoneWithNotHugoSkill();
					} else {
						DoneWithHugoSkill();
					}					
				}
				break;
		}
	}

	private void DoneWithNotHugoSkill() {
		initComplete();
	}

	/**
	 * Passes done mode on to the next screen and closes this one.
	 */
	private void DoneWithHugoSkill() {
		Intent intent = new Intent();
		intent.setClass(this, AlexaEnableSkillActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", Constent.ALEXA_DONE);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * If one of the up to 10 running tasks has MainActivity as its base, finishing this screen is
	 * enough to get back to it. Otherwise it starts MainActivity and calls finishAffinity to close
	 * this activity and the ones below it in the task.
	 */
	private void initComplete() {
		boolean running = false;
		Intent intent = new Intent(this,MainActivity.class);
		ComponentName cn = intent.resolveActivity(getPackageManager());
		// The labelled if lets the break leave both the loop and the if on the first match.
		outer:
		if (cn != null) {
			ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo task : runningTaskInfos) {
				if (task.baseActivity.equals(cn)) {
					running = true;
					break outer;
				}
			}
		}
		if(!running){
			startActivity(intent);
			finishAffinity();
		}else{
			finish();
		}
	}

	/**
	 * 登出
	 */
	private void signOutAlexa() {
		// A logout command with a fixed id, prefixed with Constent.ALEXA_STR and queued for UDP
		// delivery.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmd","logout");
			jsonObject.put("cmd_id", 794);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PrivateUdpSend privateSend = new PrivateUdpSend(this, Constent.ALEXA_STR + jsonObject.toString(), new PrivateUdpSend.RequestListener() {

			// Runs when the reply arrives. A message containing "Error" is shown as a toast and
			// the screen stays open; any other reply opens the login screen and closes this one.
			@Override
			public void onComplete(PrivateUdpRecv privateUdpMsg) {

				if (mAlertDialog != null)
					mAlertDialog.dismiss();

				if (privateUdpMsg.getMsg().contains("Error")) {
					Toast.makeText(AlexaThings2TryActivity.this,privateUdpMsg.getMsg(),Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(AlexaThings2TryActivity.this, AlexaLoginActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			}
		});
		// The dialog is shown after the request is queued; the callback dismisses it.
		privateQueueModel.addRequest(privateSend);
		mAlertDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
