/*
 * Checks that the launched activity loads the local start page and registers the reminder
 * scheduler plugin under its id. It also checks that the served page contains both the bridge
 * script and the page heading, and that the notification icon resource has its expected name.
 */
package com.privorix.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginAndServesThePageWithTheBridgeScript() throws Exception {
        MainActivity activity = AppStart.launch();
        assertEquals("http://localhost",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(activity.getBridge().getPlugin("AnimeReminderScheduler").getInstance()
                instanceof AnimeReminderSchedulerPlugin);
        String page = AppStart.served(activity, "http://localhost/");
        assertTrue(page.contains("var nativeBridge"));
        assertTrue(page.contains("<h1>PrivoRix</h1>"));
        assertEquals("ic_stat_simulcast",
                activity.getResources().getResourceEntryName(R.drawable.ic_stat_simulcast));
    }
}
