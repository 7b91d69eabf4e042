/*
 * Builds an SSUDPClient directly while a Host is running. The test sets its device's link status
 * and log-in time in seconds, then checks which time unit getShowMsg picks.
 */
package com.evrino.hugo;

import android.content.Context;

import com.evrino.hugo.dev.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

import static org.junit.Assert.assertEquals;

/** The link state text (SSUDPClient.getShowMsg) of a robot logged in but not yet verified. */
@RunWith(RobolectricTestRunner.class)
public class LinkStatusTextTest {

    @Test
    public void aLoggedInLinkShowsTheTimeSinceLogin() {
        Context app = RuntimeEnvironment.getApplication();
        Host host = Host.start(System.out, 0);
        SSUDPClient client = new SSUDPClient(new ClientConfig("TEXT0001", "pw", "uuid"));
        try {
            client.device.linkStatus = 7;
            // 2 × 3600 + 5 = 7205 seconds shows as 2 hours with the extra seconds dropped, 125
            // seconds shows as 2 minutes, and 42 seconds stays in seconds.
            client.device.logindate = 2 * 3600 + 5;
            assertEquals("[2" + app.getString(R.string.str_linkhour) + "]", client.getShowMsg(app));
            client.device.logindate = 125;
            assertEquals("[2" + app.getString(R.string.str_linkmin) + "]", client.getShowMsg(app));
            client.device.logindate = 42;
            assertEquals("[42" + app.getString(R.string.str_linksec) + "]", client.getShowMsg(app));
        } finally {
            client.destroy();
            host.close();
        }
    }
}
