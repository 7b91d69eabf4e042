package com.evrino.hugo;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.robot.Robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Alexa: the settings menu, linking the robot to an Alexa account, things to try, enable-skill, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AlexaTest {
    /**
     * Timeout in milliseconds for every wait in this class.
     */
    private static final long WAIT = 15000;
    /**
     * Read when JUnit builds the instance for a test, before the test calls Locale.setDefault, so
     * end() can restore the value the run began with.
     */
    private final Locale locale = Locale.getDefault();
    private Host host;

    @After
    public void end() {
        // host stays null when home() fails before Host.start, so the check keeps end() from
        // hiding that failure behind a NullPointerException.
        if (host != null) host.close();
        Locale.setDefault(locale);
    }

    /**
     * A stored user whose robot is online; the app runs to the home screen and its start-up questions
     * (an unlinked robot: "Alexa is not set up on Hugo yet. Set it up now?", answered with answer).
     */
    private Robot home(String name, String cid, boolean alexaLinked, String answer) throws Exception {
        // The same password goes to storeUser below, so the app's stored log-in matches this
        // account.
        StandIns.cloud().addUser(name, name + "@example.com", "Secret123");
        Robot robot = StandIns.robots().addRobot(cid, "pw1234", "SN" + cid);
        // Set before the app starts, because the start-up questions ask about setting up Alexa
        // only for an unlinked robot.
        robot.setAlexaLoggedIn(alexaLinked);
        robot.bindTo(name);
        RobotHome.storeUser(name, "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(MainActivity.class, WAIT);
        // The robot logs a line starting "country code" during the start-up exchange; waiting for
        // it lets the Alexa question be answered next.
        host.waitFor("the start-up questions", WAIT, () -> robot.log().stream().anyMatch(l -> l.startsWith("country code")));
        // A linked robot gets no question, which is why the linked callers pass null for answer.
        if (!alexaLinked) host.dialogButton(answer);
        return robot;
    }

    private void toSettings() {
        host.click("hugo_profile_alexa");
        host.waitFor(AlexaSettingActivity.class, WAIT);
    }

    private void toast(String text) {
        host.waitFor("toast " + text, WAIT, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void signInDialog() {
        // The sign-in dialog is a framework android.app.AlertDialog, while the language chooser is
        // the support AlertDialog imported above, so each wait tests its own class.
        host.waitFor("the sign-in dialog", WAIT, () -> host.dialog() instanceof android.app.AlertDialog);
    }

    @Test
    public void settingsSkillEntryOpensLinkingAndLanguageEntrySetsTheRobotsLocale() throws Exception {
        // "No" leaves the robot unlinked, so the skill entry in settings opens the linking screen,
        // not things to try.
        Robot robot = home("alexa_settings", "ALXSET01", false, "No");
        // Set after home() but before settings open, so the chooser shows the robot's current
        // locale: de-DE gives the checked item Deutsch.
        robot.setAlexaLocale("de-DE");
        toSettings();
        host.click("ry_skill");
        host.waitFor(AlexaLoginActivity.class, WAIT);
        host.click("layout_left");
        host.waitFor(AlexaSettingActivity.class, WAIT);

        host.click("ry_language");
        host.waitFor("the language chooser", WAIT, () -> host.dialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) host.dialog()).getListView();
        assertEquals("Deutsch", list.getItemAtPosition(list.getCheckedItemPosition()));
        host.item("Italiano");
        // Picking Italiano has to reach the robot as it-IT, so the wait polls the robot's state,
        // not the screen.
        host.waitFor("the robot's locale", WAIT, () -> "it-IT".equals(robot.alexaLocale()));
    }

    @Test
    public void linkingSendsTheSignInCodeAndLanguageThenDoneGoesHomeThroughEnableSkill() throws Exception {
        Locale.setDefault(Locale.US);
        // "Yes" to the start-up question opens the linking screen directly.
        Robot robot = home("alexa_link", "ALXLNK01", false, "Yes");
        robot.setAlexaLocale("fr-FR");
        host.waitFor(AlexaLoginActivity.class, WAIT);
        assertEquals("Skip", host.text("right_tv"));
        host.click("btn_alexa");
        signInDialog();
        host.dialogButton("Allow");
        host.waitFor(AlexaThings2TryActivity.class, WAIT);
        assertEquals("Done", host.text("right_tv"));
        assertTrue(robot.alexaLoggedIn());
        // The robot was given fr-FR, yet linking sends the app's default Locale US as en-US.
        assertEquals("en-US", robot.alexaLocale());
        assertTrue(robot.log().contains("alexa linked, client amzn1.application-oa2-client.standin"));

        // Under en-US, Done leads through the enable-skill screen, whose own Done then goes home.
        host.click("right_tv");
        host.waitFor(AlexaEnableSkillActivity.class, WAIT);
        assertEquals("Done", host.text("right_tv"));
        host.click("right_tv");
        host.waitFor(MainActivity.class, WAIT);
    }

    @Test
    public void cancelledSignInShowsItsMessageAndSkipGoesHome() throws Exception {
        Robot robot = home("alexa_cancel", "ALXCAN01", false, "Yes");
        host.waitFor(AlexaLoginActivity.class, WAIT);
        host.click("btn_alexa");
        signInDialog();
        // Cancel leaves the robot unlinked and shows the cancellation toast; right_tv still acts
        // as Skip here.
        host.dialogButton("Cancel");
        toast("Sign-in was cancelled");
        assertFalse(robot.alexaLoggedIn());
        host.click("right_tv");
        host.waitFor(MainActivity.class, WAIT);
    }

    @Test
    public void aRobotWhoseAlexaTrialEndedShowsTheExpiryMessage() throws Exception {
        Robot robot = home("alexa_expired", "ALXEXP01", false, "Yes");   // firmware 30312: Alexa until 2020-03-30
        // Set after the start-up question was answered, so only the button press meets the expired
        // state.
        robot.setAlexaExpired(true);
        host.waitFor(AlexaLoginActivity.class, WAIT);
        host.click("btn_alexa");
        toast(host.top().getString(R.string.alexa_limit_expired));
        // The expiry toast comes in place of the sign-in dialog.
        assertFalse(host.dialog() instanceof android.app.AlertDialog);
    }

    @Test
    public void thingsToTryGoesBackAndSignsOut() throws Exception {
        Locale.setDefault(new Locale("es", "US"));
        // Already linked, so home() answers nothing, and the skill entry opens things to try,
        // whose right_tv signs out.
        Robot robot = home("alexa_try", "ALXTRY01", true, null);
        toSettings();
        host.click("ry_skill");
        host.waitFor(AlexaThings2TryActivity.class, WAIT);
        assertEquals("Sign out", host.text("right_tv"));
        host.click("layout_left");
        host.waitFor(AlexaSettingActivity.class, WAIT);

        host.click("ry_skill");
        host.waitFor(AlexaThings2TryActivity.class, WAIT);
        host.click("right_tv");
        // Signing out returns to the linking screen and clears the robot's link.
        host.waitFor(AlexaLoginActivity.class, WAIT);
        assertFalse(robot.alexaLoggedIn());
    }

    @Test
    public void spanishUnitedStatesIsSentAsMexicanSpanishAndDoneGoesStraightHome() throws Exception {
        // Under es-US, linking sends es-MX, and Done on things to try goes straight home, skipping
        // the enable-skill screen the en-US test passes through.
        Locale.setDefault(new Locale("es", "US"));
        Robot robot = home("alexa_locale", "ALXLOC01", false, "Yes");
        host.waitFor(AlexaLoginActivity.class, WAIT);
        host.click("btn_alexa");
        signInDialog();
        host.dialogButton("Allow");
        host.waitFor(AlexaThings2TryActivity.class, WAIT);
        assertEquals("es-MX", robot.alexaLocale());
        host.click("right_tv");
        host.waitFor(MainActivity.class, WAIT);
    }

    @Test
    public void enableSkillSignsOut() throws Exception {
        // Under Locale US a linked robot's skill entry opens the enable-skill screen, whereas
        // under es-US it opened things to try.
        Locale.setDefault(Locale.US);
        Robot robot = home("alexa_enable", "ALXENA01", true, null);
        toSettings();
        host.click("ry_skill");
        host.waitFor(AlexaEnableSkillActivity.class, WAIT);
        assertEquals("Sign out", host.text("right_tv"));
        host.click("right_tv");
        host.waitFor(AlexaLoginActivity.class, WAIT);
        assertFalse(robot.alexaLoggedIn());
        assertTrue(robot.log().contains("alexa logged out"));
    }

    @Test
    public void informationScreensShowTheirText() throws Exception {
        home("alexa_info", "ALXINF01", true, null);
        toSettings();
        host.click("ry_information");
        host.waitFor(AlexaSkillInformationActivity.class, WAIT);
        // Each information screen must contain its whole string resource.
        assertTrue(host.screen().contains(host.top().getString(R.string.core_alexa_skill_info)));
        host.click("layout_left");
        host.waitFor(AlexaSettingActivity.class, WAIT);
        host.click("ry_video_skill");
        host.waitFor(VideoSkillInformationActivity.class, WAIT);
        assertTrue(host.screen().contains(host.top().getString(R.string.core_video_skill_info)));
    }
}
