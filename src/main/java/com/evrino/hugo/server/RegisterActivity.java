/*
 * Runs the email sign-up screen: it collects a name, email, password, confirmation and a terms
 * checkbox, then posts them to the server's email registration endpoint. InputValidator checks
 * each field as it is typed, and EmptyTextListener flags fields left blank. Both write the same
 * per-field error flags, and the checkbox listener writes the terms flag; isValidInputs reads all
 * of these flags before Register may run. Register sends the form asynchronously with OkHttp, and
 * its callbacks post messages to mHandler. On the UI thread, mHandler either shows an error dialog
 * or opens EmailConfirmationActivity with the entered credentials.
 */
package com.evrino.hugo.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.GuideActivity;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.server.modul.ServerRespond;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.view.HubbleAlertDialog;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import www.glinkwin.com.glink.database.DeviceList;

public class RegisterActivity extends BaseAppCompatActivity implements View.OnClickListener
{
    private AppCompatButton mSignUpButton;
    private TextInputEditText mNameEditText, mEmailEditText, mPasswordEditText, mConfirmPasswordEditText;
    private TextInputLayout mNameEditTextLayout, mEmailEditTextLayout, mPasswordEditTextLayout, mConfirmPasswordEditTextLayout;
    private AppCompatTextView mSignInText, mTermsAndConditionText;
    private CheckBox mTermsAndConditionCheckBox;
    /**
     * Each flag is true while its input is not acceptable. All start true, so a field the user
     * never touches still blocks sign-up until a validator clears it. InputValidator,
     * EmptyTextListener and the checkbox listener set these flags, and isValidInputs reads them.
     */
    private boolean mNameError = true, mEmailError = true, mPasswordError = true, mConfirmPasswordError = true, mTermsAndCondiionCheckError = true;
    /**
     * Filled from the trimmed field text only when Register runs. The success branch of mHandler
     * later reads the name and password from here, so they match what was sent rather than any
     * later edits.
     */
    private String mUserNameString;
    private String mEmailString;
    private String mPasswordString;
    private String mConfirmPasswordString;
    /**
     * Progress dialog shown while a request is in flight. Both the failure and success messages
     * dismiss it before doing anything else.
     */
    private HubbleAlertDialog mAlertDialog;
    private View view;
    /**
     * Receives results from the OkHttp callbacks, which run off the UI thread. It moves dialog and
     * activity work back onto the thread that created the handler.
     */
    private Handler mHandler;
    /**
     * Taken from the Global singleton rather than built here, so requests share that client's
     * configuration.
     */
    OkHttpClient mOkHttpClient;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState){};

    @Override
    protected void setUpContentView()
    {
        setContentView(R.layout.activity_sign_up_hugo);
    }

    @Override
    protected void setUpView()
    {
        // Order matters. initView must find the views before initEvents attaches listeners to
        // them, or the listener calls would hit null fields. The handler and client must also
        // exist before any click can reach Register.
        initHandler();
        initView();
        initEvents();

        initHttp();
    }

    private void initHttp()
    {
        mOkHttpClient = Global.getInstance().getOkHttpClient();
    }

    private void initHandler()
    {
        // The no-argument Handler binds to the looper of the thread that calls initHandler.
        // Messages posted from OkHttp's worker threads are therefore handled on that thread, where
        // dialogs and startActivity are allowed.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // request failed
                    case 291:
                        // The progress dialog is dismissed first, so it never stays on screen
                        // behind the error dialog. msg.obj carries the text to show, either the
                        // network-failure string or the server's message.
                        if (mAlertDialog != null) mAlertDialog.dismiss();
                        showDialog((String)msg.obj);
                        break;

                    // registration succeeded
                    case 292:
                        if (mAlertDialog != null) mAlertDialog.dismiss();
                        Intent intentSignIn = new Intent();

                        // The trimmed username and password go on to the confirmation screen. This
                        // activity finishes, so Back does not return to the filled-in form.
                        Bundle bundle = new Bundle();
                        bundle.putString(EmailConfirmationActivity.PARAM_USERNAME, mUserNameString);
                        bundle.putString(EmailConfirmationActivity.PARAM_PASSWORD, mPasswordString);

                        intentSignIn.putExtras(bundle);
                        intentSignIn.setClass(RegisterActivity.this, EmailConfirmationActivity.class);
                        RegisterActivity.this.startActivity(intentSignIn);
                        RegisterActivity.this.finish();
                        break;

                }

            }
        };
    }

    private void QueryRobot()
    {
        FormBody.Builder formBuilder = new FormBody.Builder();
        final Request request = new Request.Builder().
                url(ServerConstent.baseURL+"/queryRobot").
                addHeader("ROBOT-AUTHORIZATION", Global.getInstance().getToken()).
                post(formBuilder.build()).
                build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Message msg = new Message();
                msg.what = 291;
                msg.obj = getString(R.string.net_require_fail);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                ServerConstent.SymcDatabaseRobotDevice(RegisterActivity.this,response);
                mHandler.sendEmptyMessage(293);
            }
        });
    }

    private void initComplete()
    {
        // 获取本地存贮的机器人
        List list = DeviceList.getInstance().initGlinkGroup(this);
        if (list.size() > 0)
        {
            startActivity(new Intent(RegisterActivity.this, MainActivity.class));
        }
        else
        {
            startActivity(new Intent(RegisterActivity.this, GuideActivity.class));
        }
        finish();
    }


    private void initEvents()
    {
        mTermsAndConditionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // The flag is the inverse of the check state, so unchecking the box blocks sign-up
                // again.
                mTermsAndCondiionCheckError = !isChecked;
            }
        });

        mSignUpButton.setOnClickListener(this);
        mSignInText.setOnClickListener(this);

        //Clear the name text-box when clicked on the drawable-end
        mNameEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // getCompoundDrawables returns start/left, top, end/right and bottom in that
                // order, so index 2 is the trailing icon set by the validators.
                final int DRAWABLE_END = 2;
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (mNameEditText.getCompoundDrawables()[DRAWABLE_END] != null)
                    {
                        // The touch counts as a tap on the icon when its x position lies within
                        // the icon's width from the field's right edge. For example, with a right
                        // edge of 600 and an icon width of 48, any release at x of 552 or more
                        // qualifies.
                        if (event.getRawX() >= (mNameEditText.getRight() - mNameEditText.getCompoundDrawables()[DRAWABLE_END].getBounds().width()))
                        {
                            // The field is cleared only while it is flagged in error. Tapping the
                            // success tick leaves valid text alone.
                            if (mNameError) mNameEditText.setText("");
                        }
                    }
                }
                // Returning false lets the edit text still handle the touch normally, such as
                // moving the cursor or showing the keyboard.
                return false;
            }
        });

        //Clear the email text-box when clicked on the drawable-end
        mEmailEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_END = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mEmailEditText.getCompoundDrawables()[DRAWABLE_END] != null) {
                        if (event.getRawX() >= (mEmailEditText.getRight() - mEmailEditText.getCompoundDrawables()[DRAWABLE_END].getBounds().width())) {
                            // Same rule as the name field: only an email that is currently flagged
                            // as invalid is wiped by tapping its trailing icon.
                            if (mEmailError) mEmailEditText.setText("");
                        }
                    }
                }
                return false;
            }
        });

        //Set the validators to each input fields
        mNameEditText.addTextChangedListener(new InputValidator(mNameEditText));
        // One validator instance per field. Each instance keeps its own field so onTextChanged can
        // switch on that field's id.
        mEmailEditText.addTextChangedListener(new InputValidator(mEmailEditText));
        mPasswordEditText.addTextChangedListener(new InputValidator(mPasswordEditText));
        mConfirmPasswordEditText.addTextChangedListener(new InputValidator(mConfirmPasswordEditText));

        //Flag empty fields when 'Next' or 'Done' is pressed in the keyboard
        mNameEditText.setOnEditorActionListener(new EmptyTextListener(mNameEditText));
        mEmailEditText.setOnEditorActionListener(new EmptyTextListener(mEmailEditText));
        mPasswordEditText.setOnEditorActionListener(new EmptyTextListener(mPasswordEditText));
        mConfirmPasswordEditText.setOnEditorActionListener(new EmptyTextListener(mConfirmPasswordEditText));
    }

    private void initView()
    {
        // Built once here and reused for every request, with Register calling show() and the
        // handler calling dismiss().
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));

        mNameEditTextLayout = findViewById(R.id.activity_sign_up_hugo_name_layout);
        mNameEditText = findViewById(R.id.activity_sign_up_hugo_name);
        mEmailEditTextLayout = findViewById(R.id.activity_sign_up_hugo_email_layout);
        mEmailEditText = findViewById(R.id.activity_sign_up_hugo_email);
        mPasswordEditTextLayout = findViewById(R.id.activity_sign_up_hugo_password_layout);
        mPasswordEditText = findViewById(R.id.activity_sign_up_hugo_password);
        mConfirmPasswordEditTextLayout = findViewById(R.id.activity_sign_up_hugo_confirm_password_layout);
        mConfirmPasswordEditText = findViewById(R.id.activity_sign_up_hugo_confirm_password);
        mTermsAndConditionCheckBox = findViewById(R.id.activity_sign_up_hugo_terms_n_condition_checkbox);
        mTermsAndConditionText = findViewById(R.id.activity_sign_up_hugo_terms_n_condition);
        mSignUpButton = findViewById(R.id.activity_sign_up_hugo_button);
        mSignInText = findViewById(R.id.activity_sign_up_hugo_sign_in);

        // add icon
        mNameEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name, 0, 0, 0);
        mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);

    }

    public void launchTermsConditions(View view)
    {
        // Hands the terms page to whatever app handles a view intent for that address, typically a
        // browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/tos"));
        startActivity(browserIntent);
    }

    /**
     * true for correct inputs
     * false for wrong inputs
     */
    private boolean isValidInputs()
    {
        // Only one toast is shown. A field error takes priority, and the terms message appears
        // only once all four fields are valid but the box is unchecked.
        if (mNameError || mEmailError || mPasswordError || mConfirmPasswordError) { Toast.makeText(getApplicationContext(), getString(R.string.register_enter_all_fields), Toast.LENGTH_SHORT).show(); }
        else if (mTermsAndCondiionCheckError) { Toast.makeText(getApplicationContext(), getString(R.string.register_accept_terms), Toast.LENGTH_SHORT).show(); }
        // Returns true only when all five flags are false, so one bad field or an unchecked box
        // stops Register from being called.
        return !mNameError && !mEmailError && !mPasswordError && !mConfirmPasswordError && !mTermsAndCondiionCheckError;
    }

    /**
     * sends the registration form to the server
     */
    private void Register()
    {
        // Shown before the request is queued and dismissed by mHandler whichever way the call
        // ends.
        mAlertDialog.show();

        // Values are trimmed before sending, while the validators check the untrimmed text as
        // typed.
        mUserNameString=mNameEditText.getText().toString().trim();
        mEmailString=mEmailEditText.getText().toString().trim();
        mPasswordString=mPasswordEditText.getText().toString().trim();
        mConfirmPasswordString=mConfirmPasswordEditText.getText().toString().trim();

        FormBody.Builder formBuilder   =  new  FormBody.Builder()
                .add("username", mUserNameString)
                .add("password",mPasswordString)
                .add("password2",mConfirmPasswordString)
                .add( "email",mEmailString);

        final Request request   =  new  Request.Builder()
                .url(ServerConstent.baseURL+"/user/registerByEmail")
                .post(formBuilder.build())
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue returns immediately and runs the callbacks on an OkHttp thread. No views are
        // touched here; every outcome becomes a message to mHandler.
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Message msg = new Message();
                msg.what = 291;
                msg.obj = getString(R.string.net_require_fail);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The response is parsed through ServerConstent. Only its success flag and message
                // are used here: success leads to the confirmation screen, otherwise the server's
                // message is shown in the error dialog.
                ServerRespond serverRespond = ServerConstent.Extract_Server_Response(response);
                if(serverRespond.isSuccess())
                {
                    mHandler.sendEmptyMessage(292);
                }
                else
                {
                    Message msg = new Message();
                    msg.what = 291;
                    msg.obj = serverRespond.getMsg();
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private void showDialog(String result)
    {
        // Dismisses the progress dialog again, so the method is safe to call whether or not the
        // handler already did.
        if (mAlertDialog != null) mAlertDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this ,R.style.MyAlertDialogStyle);
        // The dialog is not cancelable, so only the OK button, which just dismisses it, closes it
        // and returns the user to the form.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(result);

        builder.setPositiveButton(
                getString(R.string.OK),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.activity_sign_up_hugo_button:
                if (isValidInputs()) { Register(); }
                break;

            case R.id.activity_sign_up_hugo_sign_in:
                // Finishing here removes the sign-up screen from the back stack once the user
                // moves on to sign-in.
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                finish();
                break;

        }
    }

    /**
     * Runs the per-field rules on every text change and updates the matching error flag, the
     * layout's error text and, for name and email, the trailing icon.
     */
    private class InputValidator implements TextWatcher
    {
        private TextInputEditText mTextInputEditText;

        private InputValidator(TextInputEditText textInputEditText)
        {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Empty text is flagged below the way EmptyTextListener flags it when Next or Done is
            // pressed.
            if(s.length() != 0)
            {
                switch (mTextInputEditText.getId())
                {
                    case R.id.activity_sign_up_hugo_name:

                        // Accepts 3 to 25 characters made of letters in any script, digits and the
                        // characters . ’ - , _. For example, "Al" fails for being too short and
                        // "Al_9" passes.
                        if (Pattern.matches("^[\\p{L}\\d.’\\-,_]{3,25}$", s)) {
                            mNameEditTextLayout.setError(null);
                            mNameEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name, 0, R.drawable.ic_success_edittext, 0);
                            mNameError = false;
                        }
                        else {
                            mNameEditTextLayout.setError(getString(R.string.register_enter_error_name));
                            mNameEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name, 0, R.drawable.ic_error_edittext, 0);
                            mNameError = true;
                        }
                        break;

                    case R.id.activity_sign_up_hugo_email:

                        // Reads the field directly rather than s, but both hold the same text for
                        // the email field. Matching uses Android's built-in email address pattern.
                        if (Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getText().toString()).matches())
                        {
                            mEmailEditTextLayout.setError(null);
                            mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_success_edittext, 0);
                            mEmailError = false;
                        }
                        else
                        {
                            mEmailEditTextLayout.setError(getString(R.string.register_enter_error_email));
                            mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_error_edittext, 0);
                            mEmailError = true;
                        }
                        break;

                    case R.id.activity_sign_up_hugo_password:

                        // Requires 8 to 30 letters or digits with at least one digit, one
                        // lowercase letter and one uppercase letter. "abcdefg1" fails because it
                        // has no uppercase letter, "Abcdef1!" fails because of the "!", and
                        // "Abcdefg1" passes.
                        if (Pattern.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[a-zA-Z0-9]{8,30}$", s))
                        {
                            mPasswordEditTextLayout.setError(null);
                            mPasswordError = false;
                        }
                        else
                        {
                            mPasswordEditTextLayout.setError(getString(R.string.login_enter_error_password));
                            mPasswordError = true;
                        }

                        // Changing the password rechecks a non-empty confirmation against it. For
                        // example, with both fields at "Abcdefg1", typing a "2" after the password
                        // flags the confirmation as mismatched without the user touching it.
                        if (!mConfirmPasswordEditText.getText().toString().equals(""))
                        {
                            if (mPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString()))
                            {
                                mConfirmPasswordEditTextLayout.setError(null);
                                mConfirmPasswordError = false;

                            } else
                            {
                                mConfirmPasswordEditTextLayout.setError(getString(R.string.register_enter_error_match));
                                mConfirmPasswordError = true;
                            }
                        }
                        break;

                    case R.id.activity_sign_up_hugo_confirm_password:

                        // Only equality with the password field is checked here. The password's
                        // own format is enforced separately through mPasswordError, so a matching
                        // but weak pair still fails isValidInputs.
                        if (!mPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString()))
                        {
                            mConfirmPasswordEditTextLayout.setError(getString(R.string.register_enter_error_match));
                            mConfirmPasswordError = true;
                        }
                        else
                        {
                            mConfirmPasswordEditTextLayout.setError(null);
                            mConfirmPasswordError = false;
                        }
                        break;

                }
            }
            else
            {
                // Passing IME_ACTION_DONE makes onEditorAction treat the change like a Done press.
                // The null key event is never read there.
                new EmptyTextListener(mTextInputEditText).onEditorAction(mTextInputEditText, EditorInfo.IME_ACTION_DONE, null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }

    } // inner class InputValidator


    /**
     * Flags a field as empty when Next or Done is pressed on it or the validator sees it emptied.
     * It sets the same error flag the validator uses, so an emptied field blocks sign-up.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener
    {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText textInputEditText)
        {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
            {
                // Only an exactly empty field is flagged here. Non-empty text is left to
                // InputValidator, and a field holding only spaces is not caught by this check.
                if (mTextInputEditText.getText().toString().equals(""))
                {
                    switch (mTextInputEditText.getId())
                    {
                        case R.id.activity_sign_up_hugo_name:
                            mNameEditTextLayout.setError(getString(R.string.Oops_empty));
                            mNameEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name, 0, R.drawable.ic_error_edittext, 0);
                            mNameError = true;
                            break;

                        case R.id.activity_sign_up_hugo_email:
                            mEmailEditTextLayout.setError(getString(R.string.Oops_empty));
                            mEmailEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_error_edittext, 0);
                            mEmailError = true;
                            break;

                        // The password fields carry no leading icon, so only the layout error and
                        // the flag are set for them.
                        case R.id.activity_sign_up_hugo_password:
                            mPasswordEditTextLayout.setError(getString(R.string.Oops_empty));
                            mPasswordError = true;
                            break;

                        case R.id.activity_sign_up_hugo_confirm_password:
                            mConfirmPasswordEditTextLayout.setError(getString(R.string.Oops_empty));
                            mConfirmPasswordError = true;
                            break;
                    }
                }
            }
            return false;
        }
    }

} // class RegisterActivity
