/*
 * Confirms a new account by checking a verification code emailed to the user, then sends the user
 * on to the next screen. setUpView reads the username and password from the starting intent and
 * binds the views, listeners and a Handler. The code field's listeners keep mCodeError current,
 * and the verify and resend buttons only send network requests. Each OkHttp callback runs off the
 * UI thread and reports back to mHandler by message code, so all dialog and navigation work
 * happens on the Handler's thread. A successful verify saves the user and then queries the robot
 * list, and initComplete picks the next screen only after that sync.
 */
package com.evrino.hugo.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.GuideActivity;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.server.util.ServerGroup;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import www.glinkwin.com.glink.database.DeviceList;

public class EmailConfirmationActivity extends BaseAppCompatActivity implements View.OnClickListener{

	public static String PARAM_USERNAME = "username";
	public static String PARAM_PASSWORD = "password";
	private AppCompatButton mResendButton;
	private TextInputLayout mCodeEditTextLayout;
	private TextInputEditText mCodeEditText;
	private HubbleAlertDialog mAlertDialog;
	private AppCompatButton mVerifyButton;
	/**
	 * True while the code field holds anything other than a six-character entry. It starts true,
	 * so Verify is refused until a valid code has been typed. It also decides whether tapping the
	 * right-hand icon clears the field.
	 */
	private boolean mCodeError = true;
	private TextView mEmailConfirmationMessage;
	private Handler mHandler;
	private OkHttpClient mOkHttpClient;
	private TextView mEmailChange;
	public String username = "";
	public String password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	@Override
	protected void setUpContentView() {
		setContentView(R.layout.activity_email_confirmation_hugo);
	}

	@Override
	protected void setUpData(Bundle savedInstanceState) {

	}

	@Override
	protected void setUpView() {
		// The starting intent must carry both PARAM_USERNAME and PARAM_PASSWORD extras. The username
		// is sent with every request and the password is saved with the confirmed user.
		Bundle bundle = this.getIntent().getExtras();
		username = bundle.getString(PARAM_USERNAME);
		password = bundle.getString(PARAM_PASSWORD);

		// One shared client from Global serves all three requests on this screen.
		mOkHttpClient = Global.getInstance().getOkHttpClient();
		initView();
		initEvent();
		initHandler();
	}

	private void initEvent() {
		// Treats a tap on the field's right-hand compound drawable (index 2) as a clear button,
		// but only while the entry is in error. Clearing the text fires InputValidator with an
		// empty string, which flags the field as empty again.
		mCodeEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (mCodeEditText.getCompoundDrawables()[2] == null)
						return false;
					if (motionEvent.getRawX() >= mCodeEditText.getRight() - mCodeEditText.getCompoundDrawables()[2].getBounds().width()) {
						if (mCodeError)
							mCodeEditText.setText("");

					}
				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement keep working.
				return false;
			}
		});
		mCodeEditText.addTextChangedListener(new InputValidator(mCodeEditText));

		mCodeEditText.setOnEditorActionListener(new EmptyTextListener(mCodeEditText));

		mVerifyButton.setOnClickListener(this);
		mResendButton.setOnClickListener(this);
		mEmailChange.setOnClickListener(this);
	}

	private void initHandler() {
		// Messages posted from the OkHttp callback threads are handled on the thread that created
		// this Handler in setUpView, which is where dialogs and activity switches run.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 293:
						// verification code resent
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
						showDialog(getString(R.string.check_email));
						break;
					case 291:
						// request failed
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
						showDialog((String)msg.obj);
						break;
					case 292:
						// code verified
						QueryRobot();
						break;

					case 294:
						// robot list synced
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
						initComplete();
						break;
				}
			}
		};
	}



	private void showDialog(String message) {
		// Not cancelable, so the message stays until the user presses OK; OK only dismisses the
		// dialog and leaves the activity open.
		AlertDialog.Builder builder = new AlertDialog.Builder(EmailConfirmationActivity.this,R.style.MyAlertDialogStyle);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.Note));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initView() {
		mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
		mCodeEditText = (TextInputEditText) findViewById(R.id.activity_email_confirm_hugo_code);
		mCodeEditTextLayout = (TextInputLayout) findViewById(R.id.activity_email_confirm_hugo_code_layout);
		mVerifyButton = (AppCompatButton) findViewById(R.id.activity_email_confirm_hugo_verify);
		mEmailConfirmationMessage = (TextView) findViewById(R.id.activity_email_confirm_message);
		mResendButton = (AppCompatButton) findViewById(R.id.activity_email_confirm_hugo_resend);
		// username is already set by setUpView before initView runs, so the message ends with the
		// username read from the intent.
		mEmailConfirmationMessage.setText(getString(R.string.email_confirm_message) + username);
		mEmailChange =(TextView)findViewById(R.id.activity_email_change);

	}
	/**
	 * Posts an empty form with the token from Global in the ROBOT-AUTHORIZATION header. The
	 * response goes straight to ServerConstent.SymcDatabaseRobotDevice, and 294 is sent after that
	 * call returns whatever the server answered. Only a transport failure yields 291.
	 */
	private void QueryRobot() {
		FormBody.Builder builder = new FormBody.Builder();
		Request request = new Request.Builder()
				.url(ServerConstent.baseURL+"/queryRobot")
				.addHeader("ROBOT-AUTHORIZATION",Global.getInstance().getToken())
				.post(builder.build())
				.build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Message message = new Message();
				message.what = 291;
				message.obj = getString(R.string.net_require_fail);
				mHandler.sendMessage(message);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {


				ServerConstent.SymcDatabaseRobotDevice(EmailConfirmationActivity.this,response);
				//提示初始化完成
				mHandler.sendEmptyMessage(294);

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_email_confirm_hugo_verify:
				// isValidInputs shows a toast and blocks the request while mCodeError is set; the
				// code is trimmed before it is sent.
				if (isValidInputs())
				Verify(mCodeEditText.getText().toString().trim());
				break;
			case R.id.activity_email_confirm_hugo_resend:
				Resend();
				break;
			case R.id.activity_email_change:
				// Returns to LauncherActivity and finishes this screen, so Back does not come back
				// to the confirmation step.
				Intent intent = new Intent();
				intent.setClass(EmailConfirmationActivity.this,LauncherActivity.class);
				startActivity(intent);
				finish();

				break;
		}
	}



	/**
	 * Flags the field only when the user presses Next or Done on an empty entry; other actions and
	 * non-empty text are left to InputValidator.
	 */
	private class EmptyTextListener implements TextView.OnEditorActionListener {
		private TextInputEditText mTextInputEditText;

		public EmptyTextListener(TextInputEditText textInputEditText) {
			super();
			this.mTextInputEditText = textInputEditText;
		}

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) &&
					mTextInputEditText.getText().toString().equals("")) {
				switch (mTextInputEditText.getId()) {
					case R.id.activity_email_confirm_hugo_code:
						mCodeEditTextLayout.setError(getString(R.string.Oops_empty));
						mCodeEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edittext, 0);
						mCodeError = true;
						break;
				}
			}
			// Returning false keeps the keyboard's default action, such as closing the keyboard or
			// moving focus.
			return false;
		}
	}

	private class InputValidator implements TextWatcher {

		private TextInputEditText mTextInputEditText;

		private InputValidator(TextInputEditText textInputEditText) {
			super();
			this.mTextInputEditText = textInputEditText;
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Clearing the field flags it the way EmptyTextListener does on Next or Done.
			if (charSequence.length() == 0) {
				new EmptyTextListener(mTextInputEditText).onEditorAction(mTextInputEditText, EditorInfo.IME_ACTION_DONE, null);
				return;
			}
			switch (mTextInputEditText.getId()) {
				case R.id.activity_email_confirm_hugo_code:
					// Accepts only a length of exactly six. For example, "12345" and "1234567" set
					// the error text and icon, while "123456" clears the error and shows the
					// success icon.
					if (mCodeEditText.getText().toString().length() >= 6 && mCodeEditText.getText().toString().length() <=6) {
						mCodeEditTextLayout.setError(null);
						mCodeEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_success_edittext, 0);
						mCodeError = false;
					} else {
						mCodeEditTextLayout.setError(getString(R.string.email_confirm_enter_error));
						mCodeEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_edittext, 0);
						mCodeError = true;
					}
					break;

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	}

	/**
	 * Posts the username and the typed code. On success, the password is added to the server's
	 * parameter map, the map is stored as the default user, and 292 starts the device query. A
	 * rejected code sends the server's message with 291.
	 */
	private void Verify(String code){
		mAlertDialog.show();
		FormBody.Builder builder = new FormBody.Builder()
				.add("username",username)
				.add("code", code);
		Request request = new Request.Builder()
				.url(ServerConstent.baseURL+"/user/validIdentifyingCode")
				.post(builder.build())
				.build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Message message = new Message();
				message.what = 291;
				message.obj = getString(R.string.net_require_fail);
				mHandler.sendMessage(message);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {


				ServerRespond serverRespond = ServerConstent.Extract_Confirm_Response(response);
				if (serverRespond.isSuccess()) {
					Map<String, String> map = serverRespond.getParamMap();
					map.put("password", password);
					DataUtils.setDefaultUser(EmailConfirmationActivity.this, map);
					//登录成功，查询设备。
					mHandler.sendEmptyMessage(292);
				} else {
					Message message = new Message();
					message.what = 291;
					message.obj = serverRespond.getMsg();
					mHandler.sendMessage(message);
				}
			}
		});
	}

	private void initComplete() {
		// Builds the device groups from DeviceList and initialises ServerGroup before deciding
		// where to go: at least one device opens MainActivity, and none opens GuideActivity.
		// finish() in both cases removes this screen from the back stack.
		List<Map<String, Object>> list = DeviceList.getInstance().initGlinkGroup(this);
		ServerGroup.getInstance().initCooket(this);
		if (list.size() > 0) {
			Intent intent = new Intent(EmailConfirmationActivity.this,MainActivity.class);
			startActivity(intent);
		} else {
			Intent intent= new Intent(EmailConfirmationActivity.this,GuideActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Asks the server to email a new code to username. Success posts 293, which replaces the wait
	 * dialog with a check-email note; a server error or network failure posts 291 with the text to
	 * show.
	 */
	private void Resend(){
		mAlertDialog.show();
		FormBody.Builder builder = new FormBody.Builder()
				.add("username",username);
		Request request = new Request.Builder()
				.url(ServerConstent.baseURL+"/user/sendIdentifyingCode")
				.post(builder.build())
				.build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Message message = new Message();
				message.what = 291;
				message.obj = getString(R.string.net_require_fail);
				mHandler.sendMessage(message);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {


				ServerRespond serverRespond = ServerConstent.Extract_Server_Response(response);
				if (serverRespond.isSuccess()) {
					//邮件已重发
					mHandler.sendEmptyMessage(293);
				} else {
					Message message = new Message();
					message.what = 291;
					message.obj = serverRespond.getMsg();
					mHandler.sendMessage(message);
				}

			}
		});
	}

	private boolean isValidInputs() {
		if (mCodeError) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.email_confirm_enter_tips), Toast.LENGTH_SHORT).show();
		}
		return !mCodeError;
	}
}
