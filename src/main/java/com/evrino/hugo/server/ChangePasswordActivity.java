/*
 * Lets the signed-in user change their password: three fields are validated as the user types, a
 * submit button posts the old and new passwords to the server, and the result is shown in a
 * dialog. The three error flags are the state shared by the text watchers, the editor-action
 * listeners and isValidInputs, and submission goes ahead only when all of them are false. The
 * network call runs on an OkHttp background thread and reports back through mHandler, with 0x123
 * for an error message and 0x124 for success; success updates the saved user and finishes the
 * activity after OK is pressed.
 */
package com.evrino.hugo.server;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ChangePasswordActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Each flag starts true, so a field the user never touches still blocks submission; a flag
     * turns false only when its field's current text passes its check.
     */
    private boolean mOldPasswordError = true, mPasswordError = true, mConfirmPasswordError = true;
    private TextInputLayout mOldPasswordEditTextLayout,mPasswordEditTextLayout, mConfirmPasswordEditTextLayout;
    private TextInputEditText mOldPasswordEditText,mPasswordEditText, mConfirmPasswordEditText;
    private LinearLayout layout_left;
    private TextView back_title,center_title;
    private ImageView left_img;
    /**
     * Wait dialog shown while the request is in flight; both handler cases dismiss it before
     * showing their result dialog.
     */
    private HubbleAlertDialog mAlertDialog;
    /**
     * Created in initHandler on the main thread, so its messages are handled there; the OkHttp
     * callbacks use it to reach the UI.
     */
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_change_password_hugo);
    }

    @Override
    protected void setUpView() {
        initTitle();
        initView();
        initEvents();
        initHandler();
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        back_title = (TextView)findViewById(R.id.back_title);
        center_title = (TextView)findViewById(R.id.center_title);
        left_img.setVisibility(View.VISIBLE);
        back_title.setText(getResources().getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);
        center_title.setText(getString(R.string.Change_Password));
        layout_left = (LinearLayout)findViewById(R.id.layout_left);
    }

    private void initHandler() {
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Error result: msg.obj carries the text to show, either the network failure
                    // string or the server's own message.
                    case 0x123:
                        if(mAlertDialog != null){
                            mAlertDialog.dismiss();
                        }
                        showDialog((String)msg.obj);
                        break;
                    // Success: onResponse has already saved the new password, and the OK button of
                    // this dialog finishes the activity.
                    case 0x124:
                        if(mAlertDialog != null){
                            mAlertDialog.dismiss();
                        }
                        showDialogAndFinish(getString(R.string.Change_Success));
                        break;
                }
            }
        };
    }

    private void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        // Not cancelable, so the user has to press OK. In showDialogAndFinish that press also
        // finishes the activity.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showDialogAndFinish(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void initEvents() {
        // Each field gets its own validator and empty-field listener, each holding that field so
        // that the shared switch on its id picks the right layout and flag.
        mOldPasswordEditText.addTextChangedListener(new InputValidator(mOldPasswordEditText));
        mPasswordEditText.addTextChangedListener(new InputValidator(mPasswordEditText));
        mConfirmPasswordEditText.addTextChangedListener(new InputValidator(mConfirmPasswordEditText));

        mOldPasswordEditText.setOnEditorActionListener(new EmptyTextListener(mOldPasswordEditText));
        mPasswordEditText.setOnEditorActionListener(new EmptyTextListener(mPasswordEditText));
        mConfirmPasswordEditText.setOnEditorActionListener(new EmptyTextListener(mConfirmPasswordEditText));

        // mSendButton is assigned in initView, so this method must run after it, which is the
        // order setUpView uses.
        mSendButton.setOnClickListener(this);
        layout_left.setOnClickListener(this);
    }

    /**
     * Flags a field when the keyboard's Next or Done action is pressed while the field is empty,
     * and when InputValidator sees the field emptied.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText textInputEditText) {
            mTextInputEditText = textInputEditText;
        }

        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the Next and Done actions on an empty field are handled; other actions, and
            // fields that still hold text, fall through unchanged.
            if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
                    && (mTextInputEditText.getText().toString().equals(""))) {
                // The field's id picks which layout shows the empty error and which flag is set;
                // an id matching none of the three cases changes nothing.
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_change_password_hugo_oldpassword:
                        mOldPasswordEditTextLayout.setError(getString(R.string.Oops_empty));
                        mOldPasswordError = true;
                        break;
                    case R.id.activity_change_password_hugo:
                        mPasswordEditTextLayout.setError(getString(R.string.Oops_empty));
                        mPasswordError = true;
                        break;
                    case R.id.activity_change_password_hugo_confirm_password:
                        mConfirmPasswordEditTextLayout.setError(getString(R.string.Oops_empty));
                        mConfirmPasswordError = true;
                        break;
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard still moves focus or
            // closes as it normally would.
            return false;
        }
    }



    /**
     * Checks a field's text on every change and updates that field's error message and flag, so
     * each flag follows the latest edit of its field; afterTextChanged and beforeTextChanged do
     * nothing.
     */
    private class InputValidator implements TextWatcher {
        private TextInputEditText mTextInputEditText;

        private InputValidator(TextInputEditText textInputEditText) {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Emptied text is flagged below the way EmptyTextListener flags it on Next or Done.
            if (charSequence.length() != 0) {
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_change_password_hugo:
                        // The pattern needs at least one digit, one lowercase and one uppercase
                        // letter, and 8 to 30 characters that are all ASCII letters or digits:
                        // Abcdefg1 passes, abcdefg1 fails for lacking an uppercase letter, and
                        // Abcdef1 fails for having only seven characters.
                        if (!Pattern.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[a-zA-Z0-9]{8,30}$", charSequence)) {
                            mPasswordEditTextLayout.setError(getString(R.string.login_enter_error_password));
                            mPasswordError = true;
                        } else {
                            mPasswordEditTextLayout.setError(null);
                            mPasswordError = false;
                        }
                        // Re-checks the match when the new password changes; an untouched confirm
                        // field is skipped so it is not flagged early.
                        if (mConfirmPasswordEditText.getText().length() != 0) {
                            // For example, a new password of Abcdefg1 against confirm text of
                            // Abcdefg sets the flag true and shows the mismatch error; once the
                            // two are equal the error is cleared.
                            mConfirmPasswordError = !charSequence.toString().equals(mConfirmPasswordEditText.getText().toString());
                            mConfirmPasswordEditTextLayout.setError(mConfirmPasswordError ? getString(R.string.register_enter_error_match) : null);
                        }
                        break;
                    case R.id.activity_change_password_hugo_oldpassword:
                        // The old password has to meet the same pattern as the new one, so an old
                        // password outside it keeps the flag true and cannot be submitted.
                        if (!Pattern.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[a-zA-Z0-9]{8,30}$", charSequence)) {
                            mOldPasswordEditTextLayout.setError(getString(R.string.login_enter_error_password));
                            mOldPasswordError = true;
                        } else {
                            mOldPasswordEditTextLayout.setError(null);
                            mOldPasswordError = false;
                        }
                        break;
                    case R.id.activity_change_password_hugo_confirm_password:
                        // The match is checked here and again when the new password changes.
                        if (!mPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
                            mConfirmPasswordEditTextLayout.setError(getString(R.string.register_enter_error_match));
                            mConfirmPasswordError = true;
                        } else {
                            mConfirmPasswordEditTextLayout.setError(null);
                            mConfirmPasswordError = false;
                        }
                        break;
                }
            } else {
                // IME_ACTION_DONE is passed so that the action check in EmptyTextListener passes;
                // the text is empty here, so the field is flagged, and the null key event is never
                // read.
                new EmptyTextListener(mTextInputEditText).onEditorAction(mTextInputEditText, EditorInfo.IME_ACTION_DONE, null);
            }
        }
    }

    private void initView() {
        // The wait dialog is built once here and reused for every submit.
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        mOldPasswordEditTextLayout = (TextInputLayout) findViewById(R.id.activity_change_password_hugo_oldpassword_layout);
        mOldPasswordEditText = (TextInputEditText) findViewById(R.id.activity_change_password_hugo_oldpassword);
        mPasswordEditTextLayout = (TextInputLayout) findViewById(R.id.activity_change_password_hugo_layout);
        mPasswordEditText = (TextInputEditText) findViewById(R.id.activity_change_password_hugo);
        mConfirmPasswordEditTextLayout = (TextInputLayout) findViewById(R.id.activity_change_password_hugo_confirm_password_layout);
        mConfirmPasswordEditText = (TextInputEditText) findViewById(R.id.activity_change_password_hugo_confirm_password);
        mSendButton = (AppCompatButton) findViewById(R.id.activity_change_password_hugo_button);



    }

    /**
     * Assigned in initView and given its click listener in initEvents.
     */
    private AppCompatButton mSendButton;

    @Override
    protected void setUpData(@Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_change_password_hugo_button:
                // Nothing is sent unless isValidInputs passes; otherwise that method shows its own
                // toast.
                if (isValidInputs()) {

                    ChangePassWord();
                }
                break;
            case R.id.layout_left:
                finish();
                break;
        }
    }

    private void ChangePassWord() {
        // The wait dialog goes up before the request, and whichever result message arrives
        // dismisses it in the handler.
        mAlertDialog.show();
        // The form sends the stored default user's username, the old password under the key
        // password and the new one under password2.
        mOkHttpClient = Global.getInstance().getOkHttpClient();
        // request formBody
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("username", DataUtils.getDefaultUser(this).get("username") )
                .add("password", mOldPasswordEditText.getText().toString())
                .add("password2", mPasswordEditText.getText().toString());


        Request request = new Request.Builder()
                .url(ServerConstent.baseURL + "/user/changePassword")
                .post(formBuilder.build())
                .build();

        // enqueue runs the call off the main thread and both callbacks run on an OkHttp thread, so
        // they post to mHandler instead of touching views.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is reported with the generic network error string, not the
                // exception text.
                Message msg = new Message();
                msg.what = 0x123;
                msg.obj = getString(R.string.net_require_fail);

                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw response is turned into a ServerRespond, whose success flag picks
                // between the two branches below.
                ServerRespond respond = ServerConstent.Extract_Server_Response(response);

                if ( (respond.isSuccess())) {
                    // The stored user map gets the new password before 0x124 is sent, so the saved
                    // record already holds it when the success dialog appears.
                    java.util.Map<String, String> user = DataUtils.getDefaultUser(ChangePasswordActivity.this);
                    user.put("password", mPasswordEditText.getText().toString());
                    DataUtils.setDefaultUser(ChangePasswordActivity.this, user);

                    mHandler.sendEmptyMessage(0x124);

                } else {
                    // A rejected change shows the server's own message text in the error dialog.
                    Message msg = new Message();
                    msg.what = 0x123;
                    msg.obj = respond.getMsg();
                    mHandler.sendMessage(msg);

                }
            }

        });
    }

    /**
     * Returns true only when all three flags are false; any true flag also shows the
     * register_enter_all_fields toast, and the request is skipped.
     */
    private boolean isValidInputs() {
        if (mOldPasswordError || mPasswordError || mConfirmPasswordError) {
            Toast.makeText(getApplicationContext(), getString(R.string.register_enter_all_fields), Toast.LENGTH_SHORT).show();
        }
        return (!mOldPasswordError) && (!mPasswordError) && (!mConfirmPasswordError);
    }
}
