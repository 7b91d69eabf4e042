/*
 * Signs a user in with an email or user name and a password, then routes them to the main screen,
 * a setup guide or email confirmation. Text watchers and editor-action listeners keep two error
 * flags current as the user types, and the login button only proceeds when both flags are cleared.
 * Login posts the credentials with OkHttp, whose callbacks run off the UI thread. Those callbacks
 * only post codes to mHandler, which dismisses the wait dialog and drives the next step:
 * QueryRobot, initComplete, an error dialog or EmailConfirmationActivity. QueryRobot reuses the
 * client that Login assigns, so it can only follow a login.
 */
package com.evrino.hugo.server;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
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
import com.evrino.hugo.GuideActivity;
import com.evrino.hugo.HelloActivity;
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
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import www.glinkwin.com.glink.database.DeviceList;

public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener{

    // Handler message codes
    private static final int MSG_REQUEST_FAIL = 291;
    /**
     * These codes are posted from the OkHttp callbacks to mHandler. Their values only need to
     * differ from each other and from MSG_REQUEST_FAIL so the handler switch can tell them apart.
     */
    private static final int MSG_QUERY_ROBOT = 292;
    private static final int MSG_INIT_COMPLETE = 293;
    private static final int MSG_UNVERIFIED = 294;

    private TextInputEditText mEmailAddress;
    private TextInputEditText mPassword;
    private TextInputLayout mEmailAddressLayout;
    private TextInputLayout mPasswordLayout;
    private AppCompatButton mLoginButton;
    private AppCompatTextView mForgotPassword;
    private AppCompatTextView mSignUpText;

    /**
     * Credentials captured on the login tap. Login sends them and the unverified branch forwards
     * them, so they are set before Login runs.
     */
    private String username = "";
    private String password = "";
    private String mEmailString;
    private String mPasswordString;
    /**
     * Both flags start true, so checkAvailable refuses a login until the validators have seen
     * valid text in each field.
     */
    private boolean mEmailError = true;
    private boolean mPasswordError = true;
    /**
     * Wait dialog that Login shows and that every handler branch ending a request dismisses.
     */
    private HubbleAlertDialog mAlertDialog;
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("LoginActvity");

    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_login_hugo);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

        
    }

    @Override
    protected void setUpView() {
        // The handler must exist before any click can start a request. initView must run before
        // initEvents, which attaches listeners to the views initView finds.
        initHandler();
        initView();
        initEvents();
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // The no-argument constructor binds the handler to the looper of the thread running
        // setUpView. Network callbacks reach the views through this handler instead of touching
        // them from OkHttp's threads.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case MSG_QUERY_ROBOT:
                        QueryRobot();
                        break;
                    case MSG_INIT_COMPLETE:
                        if(null != mAlertDialog){
                            mAlertDialog.dismiss();
                        }
                        initComplete();
                        break;
                    case MSG_REQUEST_FAIL:
                        if(null != mAlertDialog){
                            mAlertDialog.dismiss();
                        }
                        showDialog((String)msg.obj);
                        break;
                    case MSG_UNVERIFIED:
                        if(null != mAlertDialog){
                            mAlertDialog.dismiss();
                        }
                        // The captured username and password go to the confirmation screen. This
                        // activity then finishes, so Back does not return to the form.
                        Intent intent = new Intent();
                        final Bundle bundle = new Bundle();
                        bundle.putString(EmailConfirmationActivity.PARAM_USERNAME, username);
                        bundle.putString(EmailConfirmationActivity.PARAM_PASSWORD, password);
                        intent.putExtras(bundle);
                        intent.setClass(LoginActivity.this,EmailConfirmationActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };
    }
    private void restartAPP(){
        ServerGroup.getInstance().destroy();
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this,HelloActivity.class);
        DeviceList.getInstance().destroyGlinkGroup();
        Global.getInstance().destroyGlobal();
        finishAffinity();
        startActivity(intent);
    }
    private void initComplete(){
        // The returned device list decides the destination. For example, an empty list sends the
        // user to GuideActivity, and one or more entries send them to MainActivity.
        List<Map<String ,Object>> devices = DeviceList.getInstance().initGlinkGroup(this);
        ServerGroup.getInstance().initCooket(LoginActivity.this);
        if(devices.size() > 0) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this,GuideActivity.class);
            startActivity(intent);
        }
        // finishAffinity clears the launcher and login screens from the task, so Back on the next
        // screen leaves the app.
        finishAffinity();
    }

    private void initEvents() {
        mSignUpText.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);

        mEmailAddress.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Index 2 of getCompoundDrawables is the right-hand drawable; the array order is
                // left, top, right, bottom.
                final int DRAWABLE_RIGHT = 2;
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (mEmailAddress.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        // A tap counts as hitting the right icon when its x lies within one icon
                        // width of the field's right edge. The field is cleared only while the
                        // email is flagged invalid, so tapping the success icon does nothing.
                        if (motionEvent.getRawX() >= (mEmailAddress.getRight() - mEmailAddress.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if (mEmailError) {
                                mEmailAddress.setText("");
                            }
                        }
                    }
                }
                // Returning false lets the field handle the touch as usual, placing the cursor and
                // opening the keyboard.
                return false;
            }
        });

        // Each field gets its own watcher and editor listener, and each picks its branch by the
        // view id it was built with.
        mEmailAddress.addTextChangedListener(new InputValidator(mEmailAddress));
        mPassword.addTextChangedListener(new InputValidator(mPassword));
        mEmailAddress.setOnEditorActionListener(new EmptyTextListener(mEmailAddress));
        mPassword.setOnEditorActionListener(new EmptyTextListener(mPassword));
    }

    private void initView() {
        mEmailAddress = (TextInputEditText) findViewById(R.id.activity_login_hugo_email);
        mPassword = (TextInputEditText) findViewById(R.id.activity_login_hugo_password);
        mEmailAddressLayout = (TextInputLayout) findViewById(R.id.activity_login_hugo_email_layout);
        mPasswordLayout = (TextInputLayout) findViewById(R.id.activity_login_hugo_password_layout);
        mLoginButton = (AppCompatButton) findViewById(R.id.activity_login_hugo_login);
        mForgotPassword = (AppCompatTextView) findViewById(R.id.activity_login_hugo_forgotpasswrd);
        mSignUpText = (AppCompatTextView) findViewById(R.id.activity_login_hugo_signup);
        mAlertDialog = new HubbleAlertDialog(LoginActivity.this,getString(R.string.Please_wait));
        // Only the left email icon is set here; the validators swap in the right-side error or
        // success icon later.
        mEmailAddress.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_email, 0, 0, 0);
    }

    private void QueryRobot(){
        // The form body is empty; the request is identified only by the token header taken from
        // Global.
        FormBody.Builder builder = new FormBody.Builder();
        final Request request = new Request.Builder().url(ServerConstent.baseURL+"/queryRobot")
                .addHeader("ROBOT-AUTHORIZATION",Global.getInstance().getToken())
                .post(builder.build()).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = MSG_REQUEST_FAIL;
                message.obj = getString(R.string.net_require_fail);
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response goes to ServerConstent.SymcDatabaseRobotDevice before the
                // completion message is sent, so initComplete on the UI thread runs only after
                // that call returns.
                ServerConstent.SymcDatabaseRobotDevice(LoginActivity.this,response);
                mHandler.sendEmptyMessage(MSG_INIT_COMPLETE);

            }
        });


    }

    private void Login(){
        mAlertDialog.show();
        mOkHttpClient = Global.getInstance().getOkHttpClient();
        FormBody.Builder builder = new FormBody.Builder().add("username",username).add("password",password);
        final Request request = new Request.Builder().url(ServerConstent.baseURL + "/user/login")
                .post(builder.build()).build();
        System.out.println(request.headers().toString());
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Message message = new Message();
                message.what = MSG_REQUEST_FAIL;
                message.obj = getString(R.string.net_require_fail);
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // For a success response, CODE_SUCCESS stores the returned parameters plus the
                // typed password through DataUtils.setDefaultUser and moves on to the robot query.
                // CODE_UNVERIFICATION routes to email confirmation. A failed response passes the
                // server's message to the error dialog.
                ServerRespond respond = ServerConstent.Extract_Login_Response(response);
                if(respond.isSuccess()){
                    if(respond.getCode() == ServerConstent.CODE_SUCCESS ){
                        Map<String ,String> datamap = respond.getParamMap();
                        datamap.put("password",password);
                        DataUtils.setDefaultUser(LoginActivity.this,datamap);
                        mHandler.sendEmptyMessage(MSG_QUERY_ROBOT);
                    }else if(respond.getCode() == ServerConstent.CODE_UNVERIFICATION ){
                        mHandler.sendEmptyMessage(MSG_UNVERIFIED);
                    }
                }else{
                    Message message = new Message();
                    message.what = MSG_REQUEST_FAIL;
                    message.obj = respond.getMsg();
                    mHandler.sendMessage(message);
                }
            }
        });

    }
    private void showDialog(String message){
        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(LoginActivity.this,R.style.MyAlertDialogStyle);
        // The dialog is not cancelable, so only its OK button closes it.
        alertbuilder.setCancelable(false);
        alertbuilder.setTitle(getString(R.string.Note));
        alertbuilder.setMessage(message);
        alertbuilder.setPositiveButton(getString(R.string.OK),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }}

        );
        alertbuilder.create().show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.activity_login_hugo_forgotpasswrd:
                forgetUser();
                break;
            case R.id.activity_login_hugo_login:
                // The fields are read only after the flag check passes, so a rejected tap leaves
                // the earlier username and password as they were.
                if(checkAvailable()){
                    username = mEmailAddress.getText().toString();
                    password = mPassword.getText().toString();
                    Login();
                }
                break;
            case R.id.activity_login_hugo_signup:
                registerUser();
                break;
        }
    }

    private void forgetUser() {
        // Unlike registerUser, this keeps the login screen on the back stack.
        startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));

    }

    private void registerUser() {
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        // Finishing here means that leaving registration does not come back to this form.
        finish();
    }

    /**
     * Checks every edit. The email field accepts text matching either the email pattern or the
     * user name pattern, and the password field needs isValidPassword. Each result sets the
     * field's error text and flag, and for email also the right-side icon.
     */
    private class InputValidator implements TextWatcher {

        private TextInputEditText mTextInputEditText;
        private InputValidator(TextInputEditText editText) {
            this.mTextInputEditText = editText;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Clearing a field flags it the way EmptyTextListener does on Next or Done.
            if (charSequence.length() == 0) {
                new EmptyTextListener(mTextInputEditText).onEditorAction(mTextInputEditText, EditorInfo.IME_ACTION_DONE, null);
                // Returning here keeps the format error message from replacing the empty-field
                // one.
                return;
            }

            int id = mTextInputEditText.getId();

            switch (id) {
                case R.id.activity_login_hugo_email:
                    // Example: "john_doe" fails the email pattern but passes the user name
                    // pattern, so it is accepted; "jo" fails both.
                    if (!isValidEmail(charSequence) && !isValidUsername(charSequence)) {
                        mEmailAddressLayout.setError(getString(R.string.login_enter_error_email));
                        mEmailAddress.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_email, 0, R.drawable.ic_error_edittext, 0);
                        mEmailError = true;
                    } else {
                        mEmailAddressLayout.setError(null);
                        mEmailAddress.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_email, 0, R.drawable.ic_success_edittext, 0);
                        mEmailError = false;
                    }
                    break;
                case R.id.activity_login_hugo_password:
                    if (!isValidPassword(charSequence)) {
                        mPasswordLayout.setError(getString(R.string.login_enter_error_password));
                        mPasswordError = true;
                    }else{
                        mPasswordLayout.setError(null);
                        mPasswordError = false;
                    }

                    break;
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
    /**
     * Flags a field as empty when the user presses Next or Done on it. InputValidator also calls
     * it directly when the text is deleted down to nothing.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {

        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText editText) {
            this.mTextInputEditText = editText;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (mTextInputEditText.getText().toString().equals("")) {
                    int id = mTextInputEditText.getId();

                    switch (id) {
                        case R.id.activity_login_hugo_email:
                            mEmailAddressLayout.setError("Oops! empty");
                            mEmailAddress.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_email, 0, R.drawable.ic_error_edittext, 0);
                            mEmailError = true;
                            break;
                        case R.id.activity_login_hugo_password:
                            mPasswordLayout.setError("Oops! empty");
                            mPasswordError = true;
                            break;
                    }
                }
            }

            // Returning false keeps the default action, so Next still moves focus and Done still
            // closes the keyboard.
            return false;
        }
    }

    /**
     * Shows a toast and returns false when either flag is set.
     */
    private boolean checkAvailable() {
        if (mEmailError || mPasswordError)
            Toast.makeText(getApplicationContext(), getString(R.string.register_enter_all_fields), Toast.LENGTH_SHORT).show();
        if (mEmailError || mPasswordError)
            return false;
        return true;
    }

    private boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(mEmailAddress.getText().toString()).matches();
    }

    private boolean isValidUsername(CharSequence username) {
        // Accepts 3 to 25 characters drawn from letters in any script, digits and the characters .
        // ’ - , _. For example, "ana.b" passes and "a b" fails on the space.
        return Pattern.matches("^[\\p{L}\\d.’\\-,_]{3,25}$", username);
    }

    private boolean isValidPassword(CharSequence password) {
        // The lookaheads require at least one digit, one lowercase letter and one uppercase
        // letter, and the class limits the text to 8 to 30 ASCII letters and digits. "Passw0rd"
        // passes, "password1" fails for lack of an uppercase letter, and "Passw0rd!" fails on the
        // symbol.
        return Pattern.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[a-zA-Z0-9]{8,30}$", password);
    }
}
