/*
 * Links the device to Alexa through a chain of requests on the private UDP queue. Tapping the
 * Alexa button asks the device for its product metadata, then a Login with Amazon authorization
 * runs with the device's serial number and PKCE challenge. The resulting authorization code is
 * sent back to the device, and the phone's Alexa language is pushed before the done screen opens.
 * Each step starts only from the previous step's reply callback, and CMD_ID, the PRODUCT_* fields
 * and CODE_CHALLENGE carry state between steps. The back area and the title's right text both
 * leave through skip().
 */
package com.evrino.hugo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;

public class AlexaLoginActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Process-wide queue from PrivateUdpQueue.getInstance(); every request here is enqueued on it
     * and answered through a RequestListener callback.
     */
    PrivateUdpQueue privateQueueModel;
    private LinearLayout layout_left;
    private Button btn_alexa;
    /**
     * Login with Amazon context bound to this activity; AuthorizeListenerImpl is registered on it
     * and receives the outcome of the authorize call.
     */
    private RequestContext mRequestContext;
    /**
     * Filled from the device's metadata reply in request_metadata and read only inside that reply
     * callback; empty until then.
     */
    private String PRODUCT_ID = "";
    private String PRODUCT_DSN = "";
    private String CODE_CHALLENGE = "";
    /**
     * PKCE method declared to Amazon for CODE_CHALLENGE; the challenge itself comes from the
     * device, so the phone only passes it through.
     */
    private String CODE_CHALLENGE_METHOD = "S256";
    /**
     * Random id in 0–999 picked for each metadata request and reused by send_auth, so both
     * commands of one linking attempt carry the same id.
     */
    private int CMD_ID;
    private TextView right_tv;
    /**
     * Alexa locale sent to the device after linking; stays en-US unless initLocalLanguage finds
     * the phone locale in the supported list.
     */
    private String LOCAL_LANGUAGE = "en-US";
    private HubbleAlertDialog mAlertDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.alexa_login_activity);
    }

    @Override
    protected void setUpView() {
        // Order matters: initTitle and initView look up the views that initEvent attaches
        // listeners to, so initEvent has to run last.
        initTitle();
        initGlink();
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initAlexa();
        initLocalLanguage();
    }

    private void initGlink() {
        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    private void initAlexa() {
        mRequestContext = RequestContext.create(AlexaLoginActivity.this);
        mRequestContext.registerListener(new AuthorizeListenerImpl());
    }

    /**
     * Maps the default Locale to the hyphenated form used in alexa_language_content: en_US becomes
     * en-US, and es_US is first rewritten to es_MX, giving es-MX. A result not found in that array
     * leaves LOCAL_LANGUAGE at en-US.
     */
    private void initLocalLanguage() {
        Locale l = Locale.getDefault();
        String language = l.toString();
        if (language.equals("es_US"))
            language = "es_MX";
        System.out.println(language);
        String replace_language = language.replace("_", "-");
        String[] language_content = getResources().getStringArray(R.array.alexa_language_content);
        for (int i = 0; i < language_content.length; i++) {
            if (replace_language.equals(language_content[i])) {
                LOCAL_LANGUAGE = replace_language;
                break;
            }
        }

    }


    /**
     * Last step of linking: sends LOCAL_LANGUAGE to the device and, whatever the reply says,
     * closes the wait dialog and opens the done screen.
     */
    private void setLanguage() {
        PrivateUdpSend send = new PrivateUdpSend(this, Constent.SET_ALEXA_LANGUAGE_REQUEST(LOCAL_LANGUAGE), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv recv) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                registerFinish();
            }
        });

        privateQueueModel.addRequest(send);
    }


    /**
     * Opens AlexaThings2TryActivity with type ALEXA_DONE and finishes this screen, so going back
     * does not land on the login step again.
     */
    private void registerFinish() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(AlexaLoginActivity.this, AlexaThings2TryActivity.class);
        bundle.putInt("type", Constent.ALEXA_DONE);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void initView() {
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        btn_alexa = (Button) findViewById(R.id.btn_alexa);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        btn_alexa.setOnClickListener(this);
        right_tv.setOnClickListener(this);
    }

    private void initTitle() {
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        right_tv = (TextView) findViewById(R.id.right_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                skip();
                break;
            case R.id.btn_alexa:
                request_metadata();
                break;
            case R.id.right_tv:
                skip();
                break;
            default:
                break;
        }
    }

    /* Returns to MainActivity, reusing its task if it is already running. */
    private void skip() {
        Intent intent = new Intent(this, MainActivity.class);
        ComponentName name = intent.resolveActivity(getPackageManager());
        boolean running = false;
        if (name != null) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Checks at most the 10 tasks returned; a task whose root activity equals the resolved
            // MainActivity component counts as running.
            for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(10)) {
                if (task.baseActivity.equals(name)) {
                    running = true;
                    break;
                }
            }
        }
        // With no such task, finishAffinity clears this task's activities before a fresh
        // MainActivity starts; otherwise finishing this screen is enough to fall back to the
        // existing one.
        if (!running) {
            finishAffinity();
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the Login with Amazon SDK deliver a pending authorization result to
        // AuthorizeListenerImpl; depends on the context created in initAlexa.
        mRequestContext.onResume();
    }

    /**
     * First step of linking: sends {"cmd":"request_metadata","cmd_id":CMD_ID} prefixed with
     * Constent.ALEXA_STR, and the reply starts Amazon authorization. The wait dialog is shown
     * after enqueuing and dismissed in the callback.
     */
    private void request_metadata() {

        JSONObject obj = new JSONObject();
        Random r = new Random();
        CMD_ID = r.nextInt(1000);
        try {
            obj.put("cmd", "request_metadata");
            obj.put("cmd_id", CMD_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrivateUdpSend send = new PrivateUdpSend(AlexaLoginActivity.this, Constent.ALEXA_STR + obj.toString(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv recv) {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                // Any reply whose text contains "Error" counts as a failure. Anything else must be
                // JSON with a metadata object holding productId, dsn and code_challenge; otherwise
                // the JSONException is only printed and no authorization starts.
                if (!recv.getMsg().contains("Error")) {
                    try {
                        JSONObject response = new JSONObject(recv.getMsg());
                        JSONObject metadata = response.getJSONObject("metadata");
                        PRODUCT_ID = metadata.getString("productId");
                        PRODUCT_DSN = metadata.getString("dsn");
                        CODE_CHALLENGE = metadata.getString("code_challenge");
                        System.out.println("lao:" + PRODUCT_ID);
                        System.out.println("lao:" + PRODUCT_DSN);
                        System.out.println("lao:" + CODE_CHALLENGE);
                        // Scope data for alexa:all ties the grant to this device:
                        // {"productInstanceAttributes":{"deviceSerialNumber":dsn},"productID":productId}.
                        JSONObject scopeData = new JSONObject();
                        JSONObject productInstanceAttributes = new JSONObject();
                        try {
                            productInstanceAttributes.put("deviceSerialNumber", PRODUCT_DSN);
                            scopeData.put("productInstanceAttributes", productInstanceAttributes);
                            scopeData.put("productID", PRODUCT_ID);
                            // Asks for an authorization code rather than a token, using the
                            // device's PKCE challenge; the result arrives later in
                            // AuthorizeListenerImpl.
                            AuthorizationManager.authorize(new AuthorizeRequest.Builder(mRequestContext)
                                    .addScope(ScopeFactory.scopeNamed("alexa:all", scopeData))
                                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                                    .withProofKeyParameters(CODE_CHALLENGE, CODE_CHALLENGE_METHOD)
                                    .build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only error code 1 is reported to the user; replies with other codes just
                    // close the dialog.
                    if (recv.getCode() == 1) {
                        DeviceHelper deviceHelper = new DeviceHelper(AlexaLoginActivity.this);
                        // The limit date is looked up from the default camera's software version
                        // and parsed as yyyy-MM-dd. If today is past it, the expiry toast replaces
                        // the device's message; an unparsable date falls through to showing that
                        // message.
                        String formatString = Constent.ALEXA_LIMIT_DATA(deviceHelper.getSoftVersion(DataUtils.get_DefaultCamStrcid(AlexaLoginActivity.this)));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date date = sdf.parse(formatString);
                            Date today = new Date();
                            if (today.after(date)) {
                                Toast.makeText(AlexaLoginActivity.this, getString(R.string.alexa_limit_expired), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(AlexaLoginActivity.this, recv.getMsg(), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });

        privateQueueModel.addRequest(send);
        mAlertDialog.show();
    }

    /**
     * Receives the Login with Amazon outcome for mRequestContext: success forwards the code to the
     * device, while error and cancel only show a toast.
     */
    private class AuthorizeListenerImpl extends AuthorizeListener {
        /* Authorization was completed successfully. */
        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            final String authorizationCode = authorizeResult.getAuthorizationCode();
            final String redirectUri = authorizeResult.getRedirectURI();
            final String clientId = authorizeResult.getClientId();
            System.out.println("redirectUri:" + redirectUri);
            System.out.println("clientId:" + clientId);
            // Builds
            // {"cmd":"send_auth","cmd_id":CMD_ID,"auth":{"code_auth","redirect_uri","client_id"}},
            // handing the device the code, redirect URI and client id under the same id used for
            // request_metadata.
            JSONObject obj = new JSONObject();
            JSONObject auth = new JSONObject();
            try {
                auth.put("code_auth", authorizationCode);
                auth.put("redirect_uri", redirectUri);
                auth.put("client_id", clientId);
                obj.put("cmd", "send_auth");
                obj.put("cmd_id", CMD_ID);
                obj.put("auth", auth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Moves to the main thread before showing the dialog and enqueuing the request, so
            // this works whichever thread delivers onSuccess.
            Observable.just(obj)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(JSONObject object) throws Exception {
                            mAlertDialog.show();
                            PrivateUdpSend send = new PrivateUdpSend(AlexaLoginActivity.this, Constent.ALEXA_STR + object.toString(), new PrivateUdpSend.RequestListener() {
                                @Override
                                public void onComplete(PrivateUdpRecv recv) {
                                    if (mAlertDialog != null)
                                        mAlertDialog.dismiss();

                                    // A reply without "Error" means the device accepted the code;
                                    // the phone's language is sent before the done screen.
                                    if (!recv.getMsg().contains("Error")) {
                                        setLanguage();
                                    } else {
                                        Toast.makeText(AlexaLoginActivity.this, recv.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            System.out.println("send_auth");
                            privateQueueModel.addRequest(send);
                        }
                    });
        }

        /* There was an error during the attempt to authorize the
         application. */
        @Override
        public void onError(AuthError ae) {
            Toast.makeText(AlexaLoginActivity.this, ae.getMessage(), Toast.LENGTH_SHORT).show();
            /* Inform the user that an error occurred.*/
        }

        /* Authorization was cancelled before it could be completed. */
        @Override
        public void onCancel(AuthCancellation cause) {
            Toast.makeText(AlexaLoginActivity.this, cause.getDescription(), Toast.LENGTH_SHORT).show();

        }
    }


}
