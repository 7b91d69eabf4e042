package com.evrino.hugo;

import android.view.View;

import com.evrino.hugo.dev.Host;
import com.evrino.hugo.server.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Test
    public void withNoStoredUserTheStartOpensTheLaunchScreen() {
        host = Host.start(System.out, 0);
        host.waitFor(LauncherActivity.class, 10000);
        assertEquals(View.VISIBLE, host.view("activity_launch_login").getVisibility());
        assertEquals(View.VISIBLE, host.view("activity_launch_signup").getVisibility());
    }
}
