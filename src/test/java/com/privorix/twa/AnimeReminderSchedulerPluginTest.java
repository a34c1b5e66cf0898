/*
 * Drives the reminder scheduler plugin the way the page does: it posts JSON messages to the web
 * view's androidBridge interface and waits for the answer script that carries the matching
 * callback id. It then checks the shadow alarm manager and the plugin's saved list. The static
 * helpers build reminder and schedule JSON, and the receiver tests reuse them. The tests cover
 * scheduling, cancelling, replacement by id, which alarms are exact, rejection of bad input, the
 * cover host rule, and cover downloads from a local HTTPS server with a 3 MiB limit.
 */
package com.privorix.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AnimeReminderSchedulerPluginTest {
    /**
     * One hour in milliseconds (60 * 60 * 1000), used to place reminders ahead of or behind now.
     */
    static final long HOUR = 3_600_000;
    /**
     * Shared counter that gives each posted message a new callback id, because answers are matched
     * by that id.
     */
    private static int callbacks;

    /** Sends a call as the page does, through androidBridge, and returns the answer from the web view. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String callbackId = post(activity, method, options);
        WebView webView = activity.getBridge().getWebView();
        // The answer is not ready right after posting. The loop therefore idles the main looper
        // and polls every 10 ms, giving up with an AssertionError after 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is read, and it counts as this call's answer once it
            // names the callback id.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // The answer script wraps one JSON object in a call's parentheses. The text from
                // just after the first '(' up to, but not including, the final character is
                // parsed, so name({"success":true}) yields {"success":true}.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    /**
     * Sends the message without waiting and returns its callback id, so a test can start one call
     * and overlap it with another.
     */
    static String post(MainActivity activity, String method, String options) throws Exception {
        // The counter is pre-incremented, so the first id is test1 and ids never repeat within a
        // run.
        String callbackId = "test" + ++callbacks;
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                new JSONObject().put("type", "message").put("callbackId", callbackId)
                        .put("pluginId", "AnimeReminderScheduler").put("methodName", method)
                        .put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /**
     * The more text is appended right after the at field, so it must be empty or begin with a
     * comma. For example, reminder(7, 5, "") gives {"id":7,"at":5}.
     */
    static String reminder(int id, long at, String more) {
        return "{\"id\":" + id + ",\"at\":" + at + more + "}";
    }

    /**
     * Joins the reminder objects into the notifications array. With no arguments the array is
     * empty.
     */
    static String schedule(String... reminders) {
        return "{\"notifications\":[" + String.join(",", reminders) + "]}";
    }

    static List<ScheduledAlarm> alarms(MainActivity activity) {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void scheduleSetsAlarmsAndSavesTheReminders() throws Exception {
        MainActivity activity = AppStart.launch();
        long at = System.currentTimeMillis() + HOUR;
        JSONObject answer = call(activity, "schedule", schedule(
                reminder(7, at, ",\"title\":\"Episode 3\""), reminder(8, at - 2 * HOUR, "")));
        assertEquals(1, answer.getJSONObject("data").getInt("scheduled"));
        assertEquals(1, alarms(activity).size());
        assertEquals(at, alarms(activity).get(0).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms(activity).get(0).type);
        JSONArray saved = AnimeReminderSchedulerPlugin.readSaved();
        assertEquals(1, saved.length());
        assertEquals("Episode 3", saved.getJSONObject(0).getString("title"));
        // The title is kept as sent, and a reminder with no body gets the default body text.
        assertEquals("An episode is about to premiere.", saved.getJSONObject(0).getString("body"));
    }

    @Test
    public void cancelDropsTheAlarmAndEntryOfEachListedId() throws Exception {
        MainActivity activity = AppStart.launch();
        long at = System.currentTimeMillis() + HOUR;
        call(activity, "schedule", schedule(reminder(1, at, ""), reminder(2, at, "")));
        assertTrue(call(activity, "cancel", "{\"ids\":[1]}").getBoolean("success"));
        assertEquals(1, alarms(activity).size());
        // The remaining alarm's pending intent carries id 2, so only id 1's alarm was cancelled.
        assertEquals(2, shadowOf(alarms(activity).get(0).operation).getSavedIntent().getIntExtra("id", 0));
        assertEquals(1, AnimeReminderSchedulerPlugin.readSaved().length());
        assertEquals(2, AnimeReminderSchedulerPlugin.readSaved().getJSONObject(0).getInt("id"));
    }

    @Test
    public void cancelOfIdsNotSavedOrWithoutIdsKeepsEverything() throws Exception {
        MainActivity activity = AppStart.launch();
        call(activity, "schedule", schedule(reminder(1, System.currentTimeMillis() + HOUR, "")));
        // An id that was never saved and a call with no ids at all both succeed and leave the
        // alarm and the entry in place.
        assertTrue(call(activity, "cancel", "{\"ids\":[5]}").getBoolean("success"));
        assertTrue(call(activity, "cancel", "{}").getBoolean("success"));
        assertEquals(1, alarms(activity).size());
        assertEquals(1, AnimeReminderSchedulerPlugin.readSaved().length());
    }

    @Test
    public void sameIdIsReplacedOthersKeptAndOnlyHttpsClickUrlsStored() throws Exception {
        MainActivity activity = AppStart.launch();
        long at = System.currentTimeMillis() + HOUR;
        // Reminder 2's link uses plain http, so it is stored as an empty clickUrl.
        call(activity, "schedule", schedule(reminder(1, at, ""),
                reminder(2, at, ",\"clickUrl\":\"http://anilist.co/anime/1\"")));
        // The second schedule lists only id 1. It replaces id 1's entry and alarm, while id 2 from
        // the first call stays.
        call(activity, "schedule", schedule(reminder(1, at + HOUR,
                ",\"clickUrl\":\"https://anilist.co/anime/1\",\"title\":\"New\"")));
        JSONArray saved = AnimeReminderSchedulerPlugin.readSaved();
        assertEquals(2, saved.length());
        // The replacing entry is saved after the kept one, so the saved list is ordered by
        // insertion, not by id.
        assertEquals(2, saved.getJSONObject(0).getInt("id"));
        assertEquals("", saved.getJSONObject(0).getString("clickUrl"));
        assertEquals("New", saved.getJSONObject(1).getString("title"));
        assertEquals("https://anilist.co/anime/1", saved.getJSONObject(1).getString("clickUrl"));
        assertEquals(at + HOUR, saved.getJSONObject(1).getLong("at"));
        // Two alarms remain, because setting id 1 again replaced its alarm rather than adding a
        // third.
        assertEquals(2, alarms(activity).size());
    }

    @Test
    public void overlappingSchedulesKeepEachOthersReminders() throws Exception {
        MainActivity activity = AppStart.launch();
        long at = System.currentTimeMillis() + HOUR;
        // Two batches of 100 reminders with ids that never overlap: 0 to 99 and 1000 to 1099.
        String[] first = new String[100];
        String[] second = new String[100];
        for (int i = 0; i < 100; i += 1) {
            first[i] = reminder(i, at, "");
            second[i] = reminder(1000 + i, at, "");
        }
        // The first batch is posted without waiting, so the plugin handles both schedules at once,
        // and neither may overwrite the other's saved entries.
        post(activity, "schedule", schedule(first));
        call(activity, "schedule", schedule(second));
        // Only the second call's answer was awaited, so this waits up to 10 seconds for all 200
        // entries to be saved.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && AnimeReminderSchedulerPlugin.readSaved().length() < 200; ) {
            Thread.sleep(10);
        }
        assertEquals(200, AnimeReminderSchedulerPlugin.readSaved().length());
    }

    @Test
    public void exactOnlyWhenAskedForAndAllowed() throws Exception {
        MainActivity activity = AppStart.launch();
        long at = System.currentTimeMillis() + HOUR;
        // Exact alarms are allowed here: reminder 1 asks for one and reminder 2 does not.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        call(activity, "schedule", schedule(reminder(1, at, ",\"exact\":true"), reminder(2, at, "")));
        // Exact alarms are now disallowed, so reminder 3's request must still produce an inexact
        // alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        call(activity, "schedule", schedule(reminder(3, at, ",\"exact\":true")));
        for (ScheduledAlarm alarm : alarms(activity)) {
            int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0);
            // Of ids 1, 2 and 3, only id 1's alarm may have the exact window.
            assertEquals(id == 1, alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
        }
    }

    @Test
    public void missingNotificationsOrBadDataAreRejected() throws Exception {
        MainActivity activity = AppStart.launch();
        long at = System.currentTimeMillis() + HOUR;
        // A schedule call without a notifications field is rejected with this message.
        assertEquals("Notifications are required", call(activity, "schedule", "{}")
                .getJSONObject("error").getString("message"));
        // One bad reminder has a non-numeric id and the other lacks at. Each batch also holds a
        // valid reminder 1, which must not be scheduled either, because the whole call is
        // rejected.
        for (String bad : new String[] {"{\"id\":\"x\",\"at\":" + at + "}", "{\"id\":2}"}) {
            JSONObject answer = call(activity, "schedule", schedule(reminder(1, at, ""), bad));
            assertEquals("Invalid reminder data", answer.getJSONObject("error").getString("message"));
        }
        // Neither rejected batch left an alarm or a saved entry.
        assertTrue(alarms(activity).isEmpty());
        assertEquals(0, AnimeReminderSchedulerPlugin.readSaved().length());
    }

    @Test
    public void coverHostMustBeAnilistOverHttps() {
        // The scheme must be https and the host must be the cover domain or one of its subdomains,
        // compared without case. A longer name that merely ends with the domain, plain http, and
        // an empty string all fail.
        assertTrue(AnimeReminderSchedulerPlugin.validCoverUrl("https://anilist.co/a.jpg"));
        assertTrue(AnimeReminderSchedulerPlugin.validCoverUrl("https://s4.AniList.co/a.jpg"));
        assertFalse(AnimeReminderSchedulerPlugin.validCoverUrl("https://xanilist.co/a.jpg"));
        assertFalse(AnimeReminderSchedulerPlugin.validCoverUrl("http://s4.anilist.co/a.jpg"));
        assertFalse(AnimeReminderSchedulerPlugin.validCoverUrl(""));
    }

    /**
     * Covers come from an HTTPS server on this machine: src/test/resources/hosts resolves
     * s4.anilist.co to 127.0.0.1, and its certificate is trusted here.
     */
    @Test
    public void coversAreDownloadedOnceCachedAndCappedAt3MiB() throws Exception {
        // The PKCS12 store holds the local server's key and certificate. It serves as both key
        // store and trust store, so the client accepts the server it talks to.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/cover-host.p12")) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Setting the default socket factory makes the plugin's HTTPS connections trust this
        // certificate. It affects every later HttpsURLConnection in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, which is read back when building the host URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The plugin downloads up to four covers at once.
        server.setExecutor(Executors.newCachedThreadPool());
        // Counts requests, showing which covers were fetched and which came from the cache.
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /big get 3 * 1024 * 1024 + 1 = 3145729 bytes, paths starting
            // with /max get exactly 3145728 bytes, and any other path gets 1000 bytes.
            int size = path.startsWith("/big") ? 3 * 1024 * 1024 + 1
                    : path.startsWith("/max") ? 3 * 1024 * 1024 : 1000;
            // A zero length makes the answer chunked: its size is unknown until read.
            exchange.sendResponseHeaders(200, path.endsWith("chunked") ? 0 : size);
            // The body is all zero bytes, since only its size matters.
            exchange.getResponseBody().write(new byte[size]);
            exchange.close();
        });
        server.start();
        try {
            String host = "https://s4.anilist.co:" + server.getAddress().getPort();
            MainActivity activity = AppStart.launch();
            long at = System.currentTimeMillis() + HOUR;
            String cover = ",\"imageUrl\":\"" + host + "/cover.jpg\"";
            // Reminders 1 and 2 share one cover URL. Reminders 3 and 4 are over the limit, with a
            // declared length and without one. Reminder 5 is exactly at the limit with no declared
            // length.
            call(activity, "schedule", schedule(reminder(1, at, cover), reminder(2, at, cover),
                    reminder(3, at, ",\"imageUrl\":\"" + host + "/big\""),
                    reminder(4, at, ",\"imageUrl\":\"" + host + "/big-chunked\""),
                    reminder(5, at, ",\"imageUrl\":\"" + host + "/max-chunked\"")));
            call(activity, "schedule", schedule(reminder(6, at, cover)));
            // Four requests were made: one for the shared cover and one each for /big,
            // /big-chunked and /max-chunked. Reminder 6's cover came from the cache.
            assertEquals(4, requests.get());
            JSONArray saved = AnimeReminderSchedulerPlugin.readSaved();
            String path = saved.getJSONObject(0).getString("imagePath");
            assertTrue(path.startsWith(activity.getFilesDir() + "/anime-covers/"));
            assertEquals(1000, new File(path).length());
            // Reminder 2 points at the same file that was downloaded for reminder 1.
            assertEquals(path, saved.getJSONObject(1).getString("imagePath"));
            // Both oversized covers leave an empty path, whether or not their length was declared
            // up front.
            assertEquals("", saved.getJSONObject(2).getString("imagePath"));
            assertEquals("", saved.getJSONObject(3).getString("imagePath"));
            // A cover of exactly 3 MiB with no declared length is still saved in full.
            assertEquals(3 * 1024 * 1024,
                    new File(saved.getJSONObject(4).getString("imagePath")).length());
            assertEquals(path, saved.getJSONObject(5).getString("imagePath"));
        } finally {
            // Stops the server with no delay, even when a check above has failed.
            server.stop(0);
        }
    }
}
