/*
 * Sends a password-reset request for an email address or username typed into a single field.
 * InputValidator and EmptyTextListener keep mEmailError and the field's error text and icons in
 * step with the input, and the send button posts to the server only when that flag is clear. The
 * OkHttp callbacks run off the UI thread and report through mHandler. The handler closes the wait
 * dialog and shows either the failure message or a note whose OK button finishes the activity.
 */
package com.evrino.hugo.server;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ForgotPasswordActivity extends BaseAppCompatActivity implements View.OnClickListener{

	private TextInputEditText mEmailAddress;
	private AppCompatButton mSendButton;
	private TextInputLayout mEmailAddressLayout;
	/**
	 * Starts true, so an untouched field cannot be submitted; it also controls whether tapping the
	 * right-hand icon clears the field.
	 */
	private boolean mEmailError = true;
	private HubbleAlertDialog mAlertDialog;
	private OkHttpClient mOkHttpClient;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void setUpContentView() {
		setContentView(R.layout.activity_forgot_password_hugo);
	}

	@Override

	protected void setUpData(Bundle savedInstanceState) {

	}

	@Override
	protected void setUpView() {
		initView();
		initEvents();
		initHandler();
	}

	private void initHandler() {
		// Messages from the network callbacks arrive here: 291 carries the text to show in
		// msg.obj, and 292 has no payload.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 291:
						// request failed
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
						showDialog((String)msg.obj);
						break;
					case 292:
						// password reset mail sent
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
						showDialogAndFinish("Please Check Email!");
						break;
				}
			}
		};
	}
	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this,R.style.MyAlertDialogStyle);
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
	/**
	 * The same non-cancelable note as showDialog, but OK also calls finish(), so the screen closes
	 * only after the user acknowledges the sent mail.
	 */
	private void showDialogAndFinish(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this,R.style.MyAlertDialogStyle);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.Note));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initEvents() {
		// Tapping the right-hand compound drawable (index 2) clears the field only while it is in
		// error. The empty text then reaches InputValidator, which marks the field as empty again.
		mEmailAddress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mEmailAddress.getCompoundDrawables()[2] == null)
						return false;
					if (event.getRawX() >= mEmailAddress.getRight() - mEmailAddress.getCompoundDrawables()[2].getBounds().width()) {
						if (mEmailError)
							mEmailAddress.setText("");

					}
				}
				return false;
			}
		});
		mEmailAddress.addTextChangedListener(new InputValidator(mEmailAddress));

		mEmailAddress.setOnEditorActionListener(new EmptyTextListener(mEmailAddress));

		mSendButton.setOnClickListener(this);
	}

	private void initView() {
		mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
		mEmailAddress = (TextInputEditText) findViewById(R.id.activity_forgot_password_hugo_email);
		mEmailAddressLayout = (TextInputLayout) findViewById(R.id.activity_forgot_password_hugo_email_layout);
		mSendButton = (AppCompatButton) findViewById(R.id.activity_forgot_password_hugo_send);
		// The email icon sits at the left. Every later drawable change passes it again, because
		// setCompoundDrawablesWithIntrinsicBounds replaces all four positions.
		mEmailAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_forgot_password_hugo_send:
				if (isValidInputs())
				ResetPassword();
				break;
		}
	}
	private void ResetPassword(){
		mAlertDialog.show();
		// The shared client is fetched here, before the enqueue below uses it.
		mOkHttpClient = Global.getInstance().getOkHttpClient();
		// The trimmed entry is sent as username whether it is an email address or a plain
		// username.
		FormBody.Builder builder = new FormBody.Builder()
				.add("username",mEmailAddress.getText().toString().trim());
		Request request = new Request.Builder()
				.url(ServerConstent.baseURL+"/user/resetPassword")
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


				// A server-side rejection posts 291 with the server's own message; only a
				// transport failure uses the generic net_require_fail text.
				ServerRespond serverRespond = ServerConstent.Extract_Server_Response(response);
				if (serverRespond.isSuccess()) {
					//密码重置，检查邮箱。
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

	/**
	 * Shows a toast and returns false while mEmailError is set, so ResetPassword never runs on an
	 * empty or rejected entry.
	 */
	private boolean isValidInputs() {
		if (mEmailError) {
			Toast.makeText(getApplicationContext(),
					"Please enter your email id", Toast.LENGTH_SHORT).show();
		}
		return !mEmailError;
	}

	private class EmptyTextListener implements TextView.OnEditorActionListener {
		private TextInputEditText mTextInputEditText;

		public EmptyTextListener(TextInputEditText textInputEditText) {
			super();
			this.mTextInputEditText = textInputEditText;
		}

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// Only Next or Done on an empty field sets the empty error; the false return keeps the
			// keyboard's default action.
			if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) &&
					mTextInputEditText.getText().toString().equals("")) {
				switch (mTextInputEditText.getId()) {
					case R.id.activity_forgot_password_hugo_email:
						mEmailAddressLayout.setError("Oops! empty");
						mEmailAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_error_edittext, 0);
						mEmailError = true;
						break;
				}
			}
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
				case R.id.activity_forgot_password_hugo_email:
					// Accepts the input if it is a valid email per Patterns.EMAIL_ADDRESS, or 3 to
					// 25 characters of letters, digits, periods, right single quotes, hyphens,
					// commas or underscores. For example, "ab" and "a b c" fail both tests, while
					// "bob_42" passes the second.
					if (!Patterns.EMAIL_ADDRESS.matcher(mEmailAddress.getText().toString()).matches() && !Pattern.matches("^[\\p{L}\\d.’\\-,_]{3,25}$", charSequence)) {
						mEmailAddressLayout.setError("Please enter valid email or username");
						mEmailAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_error_edittext, 0);
						mEmailError = true;
					} else {
						mEmailAddressLayout.setError(null);
						mEmailAddress.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_success_edittext, 0);
						mEmailError = false;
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
}
