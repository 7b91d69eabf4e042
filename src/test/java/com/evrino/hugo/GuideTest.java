/*
 * Logs a new user with no robots in through the launcher, which lands on GuideActivity. The test
 * then swipes through the guide's four pages and checks that the setup button opens
 * NetManagerActivity.
 */
package com.evrino.hugo;

import android.support.v4.view.ViewPager;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.dev.StandIns;
import com.evrino.hugo.server.LauncherActivity;
import com.evrino.hugo.server.NetManagerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The feature guide (GuideActivity) a user without robots sees after logging in. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void theGuidePagesLeadToTheSetup() {
        // No robot is bound to this user, which is what sends the log-in to the guide.
        StandIns.cloud().addUser("guidea", "guidea@example.com", "Secret123");
        host = Host.start(System.out, 0);
        host.waitFor(LauncherActivity.class, 15000);
        // settle(200) lets the login screen come up before the fields are typed into.
        host.click("activity_launch_login").settle(200).type("activity_login_hugo_email", "guidea")
                .type("activity_login_hugo_password", "Secret123").click("activity_login_hugo_login");
        host.waitFor(GuideActivity.class, 15000);
        ViewPager pager = (ViewPager) host.view("hugo_feature_view_pager");
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            // A final copy of page for use in the lambda.
            final int next = page;
            host.swipe("hugo_feature_view_pager", "left");
            // A page counts as at rest only when the current item and the scroll offset both
            // match: for the second page next is 1, so scrollX must equal one pager width.
            host.waitFor("page " + (next + 1) + " at rest", 3000,
                    () -> pager.getCurrentItem() == next && pager.getScrollX() == next * pager.getWidth());
        }
        host.click("hugo_feature_setup_button");
        host.waitFor(NetManagerActivity.class, 5000);
    }
}
