/*
 * Runs each account job end to end on Robolectric: a Host starts the app and clicks, types and
 * waits on its screens. The tests set up users, mails and robots on the server that
 * StandIns.cloud() returns. Some tests also act "from another phone" by posting forms straight to
 * that server over HTTP. Verification codes are read back from the server's inbox for an address.
 * Each test starts its own Host, and end() closes it and resets the static server URL and token
 * lifetime that some tests change.
 */
package com.evrino.hugo.server;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.evrino.hugo.GuideActivity;
import com.evrino.hugo.HugoDeviceDetailsActivity;
import com.evrino.hugo.MainActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.RobotHome;
import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account jobs: sign up, verify, log in, passwords, the start with a stored user, tokens, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Used as the limit of every wait in these tests, in milliseconds.
     */
    private static final long T = 20000;
    /**
     * The Robolectric application; it resolves the string resources that the expected toasts,
     * dialogs and field errors are compared with.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
        // One test points the static ServerConstent.baseURL at an address it expects to fail, so
        // it is set back here for the tests that follow.
        ServerConstent.baseURL = StandIns.cloud().baseUrl();
        // Clears the token lifetime that the expired-token test sets, so later starts use the
        // default.
        System.clearProperty("hugo.server.tokenTtl");
    }

    @Test
    public void launchScreenLeadsToLogInSignUpAndLearnMore() {
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Sends the host's output both to a buffer the test can search and to System.out. Each
        // byte is written under the stream's lock so the buffer gets whole writes, and the
        // PrintStream flushes automatically.
        host = Host.start(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                seen.write(b);
                System.out.write(b);
            }
        }, true), 0);
        host.waitFor(LauncherActivity.class, T);
        host.click("activity_launch_login");
        host.waitFor(LoginActivity.class, T);
        host.back();
        host.waitFor(LauncherActivity.class, T);
        host.click("activity_launch_signup");
        host.waitFor(RegisterActivity.class, T);
        host.back();
        host.waitFor(LauncherActivity.class, T);
        host.click("activity_launch_more_abt_hugo");
        // The learn-more button leaves the app, so success is seen only as the host's log line for
        // a VIEW intent with the page address.
        host.waitFor("the web page", T, () -> seen.toString("UTF-8")
                .contains("outside the app: android.intent.action.VIEW https://vendor.example/robot"));
    }

    @Test
    public void signUpRefusesAWrongFieldThenAsksForTheCode() {
        host = atLauncher();
        host.click("activity_launch_signup");
        host.waitFor(RegisterActivity.class, T);
        host.type("activity_sign_up_hugo_name", "zo");
        host.type("activity_sign_up_hugo_email", "zoe.oneil@example.com");
        host.type("activity_sign_up_hugo_password", "Secret123");
        host.type("activity_sign_up_hugo_confirm_password", "Secret123");
        host.click("activity_sign_up_hugo_terms_n_condition_checkbox");
        // The two-letter name "zo" is refused as typed: its layout shows the name error, the
        // button only toasts, and no mail is sent.
        assertEquals(app.getString(R.string.register_enter_error_name), error("activity_sign_up_hugo_name_layout"));
        host.click("activity_sign_up_hugo_button");
        host.settle(300);
        assertEquals(app.getString(R.string.register_enter_all_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.cloud().inbox("zoe.oneil@example.com").isEmpty());

        // A name with a diaeresis and a typographic apostrophe is accepted, and the confirm screen
        // echoes it back whole after its fixed message.
        host.type("activity_sign_up_hugo_name", "zoë_o\u2019neil");
        host.click("activity_sign_up_hugo_button");
        host.waitFor(EmailConfirmationActivity.class, T);
        assertEquals(app.getString(R.string.email_confirm_message) + "zoë_o\u2019neil", host.text("activity_email_confirm_message"));
        // Exactly one mail reaches the address, the one carrying the code.
        assertEquals(1, StandIns.cloud().inbox("zoe.oneil@example.com").size());
    }

    @Test
    public void anUnverifiedUserLogsInResendsAndVerifiesTheCode() throws Exception {
        // The account exists but is unverified, so the app's login goes to the confirm screen
        // instead of the guide.
        registerElsewhere("vera3", "vera3@example.com", "Secret123");
        host = atLauncher();
        logIn("vera3", "Secret123");
        host.waitFor(EmailConfirmationActivity.class, T);
        host.click("activity_email_confirm_hugo_resend");
        waitForDialog(app.getString(R.string.check_email));
        host.dialogButton("positive");
        // Two mails are expected: the code from sign-up and the one from the resend; the newest
        // one is used.
        String code = lastCode("vera3@example.com", 2);
        // Makes a wrong code by changing only the first digit, modulo 10: for example "482913"
        // becomes "582913", and a leading 9 becomes 0.
        host.type("activity_email_confirm_hugo_code", (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        host.click("activity_email_confirm_hugo_verify");
        waitForDialog("The verification code is wrong");
        host.dialogButton("positive");
        host.type("activity_email_confirm_hugo_code", code);
        host.click("activity_email_confirm_hugo_verify");
        host.waitFor(GuideActivity.class, T);
    }

    @Test
    public void resendShowsTheServersRefusalOnceTheAccountIsVerifiedElsewhere() throws Exception {
        registerElsewhere("rex3", "rex3@example.com", "Secret123");
        host = atLauncher();
        logIn("rex3", "Secret123");
        host.waitFor(EmailConfirmationActivity.class, T);
        // Verifies the account behind the app's back with the only mail's code, so the resend that
        // follows gets the server's refusal.
        postElsewhere("/user/validIdentifyingCode", "username=rex3&code=" + lastCode("rex3@example.com", 1));
        host.click("activity_email_confirm_hugo_resend");
        waitForDialog("This account is already verified");
    }

    @Test
    public void logInRefusesAWrongPasswordThenLogsInByEmail() {
        StandIns.cloud().addUser("lou4", "lou4@example.com", "Secret123");
        host = atLauncher();
        logIn("lou4", "Wrong1234");
        waitForDialog("Wrong username or password");
        host.dialogButton("positive");
        // After the error dialog the login screen is still on top, so logIn types into it again,
        // this time with the e-mail address as the name.
        logIn("lou4@example.com", "Secret123");
        host.waitFor(GuideActivity.class, T);
        // The stored default user holds the account's username even though the login used the
        // e-mail address.
        assertEquals("lou4", DataUtils.getDefaultUser(app).get("username"));
    }

    @Test
    public void forgotPasswordMailsAKnownUserAndRefusesAnUnknownOne() {
        StandIns.cloud().addUser("fay5", "fay5@example.com", "Secret123");
        host = atLauncher();
        host.click("activity_launch_login");
        host.waitFor(LoginActivity.class, T);
        host.click("activity_login_hugo_forgotpasswrd");
        host.waitFor(ForgotPasswordActivity.class, T);
        host.type("activity_forgot_password_hugo_email", "nobody5");
        host.click("activity_forgot_password_hugo_send");
        waitForDialog("No account has this username or e-mail address");
        host.dialogButton("positive");
        host.type("activity_forgot_password_hugo_email", "fay5@example.com");
        host.click("activity_forgot_password_hugo_send");
        waitForDialog("Please Check Email!");
        host.dialogButton("positive");
        host.waitFor(LoginActivity.class, T);
        assertEquals(1, StandIns.cloud().inbox("fay5@example.com").size());
    }

    @Test
    public void aChangedPasswordIsRefusedUnconfirmedOrEmptiedThenIsTheOneTheNextStartLogsInWith() throws Exception {
        userWithRobot("cole6", "HUGO0601");
        RobotHome.storeUser("cole6", "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, T);
        host.click("hugo_profile_account_change_passwd");
        host.waitFor(ChangePasswordActivity.class, T);
        host.type("activity_change_password_hugo_oldpassword", "Secret123");
        host.type("activity_change_password_hugo", "Better456");
        host.type("activity_change_password_hugo_confirm_password", "Better456");
        host.type("activity_change_password_hugo", "Other789");
        // The new password no longer matches its confirmation, so the confirm layout shows the
        // match error.
        host.click("activity_change_password_hugo_button").settle(300);
        assertEquals(app.getString(R.string.register_enter_error_match), error("activity_change_password_hugo_confirm_password_layout"));
        // The toast count before the empty-field try lets the next assertion prove that exactly
        // one new toast was shown.
        int toasts = ShadowToast.shownToastCount();
        host.type("activity_change_password_hugo", "Better456");
        host.type("activity_change_password_hugo_oldpassword", "");
        host.click("activity_change_password_hugo_button").settle(300);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.register_enter_all_fields), ShadowToast.getTextOfLatestToast());
        host.type("activity_change_password_hugo_oldpassword", "Secret123");
        host.click("activity_change_password_hugo_button");
        waitForDialog(app.getString(R.string.Change_Success));
        host.dialogButton("positive");
        host.waitFor(MainActivity.class, T);
        // Restarting with a new Host runs the start with the stored user again, and reaching
        // MainActivity shows that login goes through after the change.
        host.close();
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, T);
    }

    @Test
    public void theStartWithAStoredUserRoutesByAccount() throws Exception {
        StandIns.cloud().addUser("hal7", "hal7@example.com", "Secret123");
        RobotHome.storeUser("hal7", "Secret123");
        host = Host.start(System.out, 0);
        // A verified user with no robot is routed to the launch screen, and no default user is
        // kept.
        host.waitFor(LauncherActivity.class, T);
        assertNull(DataUtils.getDefaultUser(app));
        host.close();

        registerElsewhere("hal7u", "hal7u@example.com", "Secret123");
        RobotHome.storeUser("hal7u", "Secret123");
        host = Host.start(System.out, 0);
        // An unverified stored user is sent to the code screen.
        host.waitFor(EmailConfirmationActivity.class, T);
        host.close();

        // Port 1 on the local machine is expected to refuse the connection; the test waits for the
        // network-failure dialog and then the launch screen.
        ServerConstent.baseURL = "http://127.0.0.1:1/app";
        RobotHome.storeUser("hal7", "Secret123");
        host = Host.start(System.out, 0);
        waitForDialog(app.getString(R.string.net_require_fail));
        host.dialogButton("positive");
        host.waitFor(LauncherActivity.class, T);
    }

    @Test
    public void anExpiredTokenLogsInAgainAndTheCallGoesThrough() throws Exception {
        // A short token lifetime is set before the start; the 3500 ms settle below lets it run
        // out, so the device-details calls need a fresh login to go through.
        System.setProperty("hugo.server.tokenTtl", "3");
        userWithRobot("tia8", "HUGO0801");
        RobotHome.storeUser("tia8", "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, T);
        host.settle(3500);
        host.click("hugo_profile_device_details");
        host.waitFor(HugoDeviceDetailsActivity.class, T);
        // Waits until the HubbleAlertDialog shown while the robot is asked has gone, so the remove
        // button acts on the loaded screen.
        host.waitFor("the robot's answer", T, () -> !(host.dialog() instanceof HubbleAlertDialog));
        host.click("hugo_device_remove");
        waitForDialog(app.getString(R.string.device_details_remove_tips1));
        host.dialogButton("positive");
        host.waitFor(NetManagerActivity.class, T);
    }

    @Test
    public void logOutFromTheDrawerReturnsToTheLaunchScreen() throws Exception {
        userWithRobot("lea9", "HUGO0901");
        host = atLauncher();
        logIn("lea9", "Secret123");
        host.waitFor(MainActivity.class, T);
        waitForDialog(app.getString(R.string.alexa_setup_msg_3));   // the robot's Alexa is not set up
        // Declines the setup prompt so the drawer can be opened.
        host.dialogButton("negative");
        host.click("hugo_home_drawer_menu");
        host.click("hugo_profile_account_logout");
        waitForDialog(app.getString(R.string.Log_Out_tips1));
        host.dialogButton("positive");
        host.waitFor(LauncherActivity.class, T);
        assertNull(DataUtils.getDefaultUser(app));
    }

    // ---------------------------------------------------------------- helpers

    private Host atLauncher() {
        Host h = Host.start(System.out, 0);
        h.waitFor(LauncherActivity.class, T);
        return h;
    }

    private void logIn(String name, String password) {
        // Clicks through from the launch screen only when the login screen is not already on top,
        // so a retry after a refused login types into the same screen.
        if (!(host.top() instanceof LoginActivity)) {
            host.click("activity_launch_login");
            host.waitFor(LoginActivity.class, T);
        }
        host.type("activity_login_hugo_email", name);
        host.type("activity_login_hugo_password", password);
        host.click("activity_login_hugo_login");
    }

    private void waitForDialog(final String message) {
        // The dialog's android.R.id.message text must equal the message exactly. No dialog, or a
        // dialog without that view, keeps the wait going until T runs out.
        host.waitFor("a dialog saying " + message, T, () -> {
            Dialog d = host.dialog();
            TextView m = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().equals(message);
        });
    }

    private CharSequence error(String layoutId) {
        // Returns the layout's error as a String, or null when it has none, so it can be compared
        // with a resource string by equality.
        CharSequence e = ((TextInputLayout) host.view(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    private void userWithRobot(String name, String cid) throws Exception {
        // Every account here has the password Secret123, and each robot's password and serial
        // number come from its cid: HUGO0601 gets pwHUGO0601 and SNHUGO0601.
        StandIns.cloud().addUser(name, name + "@example.com", "Secret123");
        StandIns.robots().addRobot(cid, "pw" + cid, "SN" + cid);
        StandIns.cloud().bindRobot(name, cid, "pw" + cid, "SN" + cid);
    }

    /** Signs up at the server from another phone: the account waits for its code. */
    private static void registerElsewhere(String name, String email, String password) throws Exception {
        postElsewhere("/user/registerByEmail", "username=" + URLEncoder.encode(name, "UTF-8") + "&email="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + password + "&password2=" + password);
    }

    /** Posts the form to the server from another phone. */
    private static void postElsewhere(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(StandIns.cloud().baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // A non-200 answer fails the test, and reading closes the exchange before the next
        // request.
        assertEquals(200, http.getResponseCode());
        http.getInputStream().close();
    }

    /** The code in the newest of the expected number of mails to the address. */
    private static String lastCode(String address, int mails) {
        List<CloudServer.Mail> inbox = StandIns.cloud().inbox(address);
        // Asserts the exact number of mails first, so an extra or missing mail fails here and not
        // on a wrong code.
        assertEquals(mails, inbox.size());
        // The code is the first standalone run of exactly six digits in the newest mail's text; a
        // seven-digit run does not match.
        Matcher m = Pattern.compile("\\b(\\d{6})\\b").matcher(inbox.get(inbox.size() - 1).text);
        assertTrue(m.find());
        return m.group(1);
    }
}
