/*
 * Checks, under Robolectric, the receiver that turns a delivered reminder into a notification. A
 * reminder reaches it in one of two ways: through the plugin's schedule call followed by a fired
 * shadow alarm, or through a broadcast built here with the extras the receiver reads. Both ways
 * end by idling the main looper and looking up the notification posted under the reminder's id.
 * The tests cover the channel, the texts, the icon, auto-cancel, the tap intent and the cover
 * picture, and they check that a delivered reminder leaves the saved list.
 */
package com.privorix.twa;

import static com.privorix.twa.AnimeReminderSchedulerPluginTest.HOUR;
import static com.privorix.twa.AnimeReminderSchedulerPluginTest.call;
import static com.privorix.twa.AnimeReminderSchedulerPluginTest.reminder;
import static com.privorix.twa.AnimeReminderSchedulerPluginTest.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AnimeReminderReceiverTest {
    /**
     * Idling the main looper first runs the work that the broadcast or alarm posted there. Only
     * then is the notification looked up. The shadow gives null when nothing was posted under id,
     * and the permission test relies on that.
     */
    private static Notification shown(Context context, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Delivers a reminder's broadcast to the receiver registered in the manifest. */
    private static Notification receive(String clickUrl, String imagePath) {
        Application context = RuntimeEnvironment.getApplication();
        // Granting POST_NOTIFICATIONS on the application's shadow lets the receiver post. Without
        // the grant, the lookup below comes back null.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The explicit intent names the receiver class, and the fixed id 4 is the id looked up
        // afterwards. In the tests below, an empty clickUrl selects the tap that opens the app,
        // and an empty imagePath selects the text style.
        context.sendBroadcast(new Intent(context, AnimeReminderReceiver.class).putExtra("id", 4)
                .putExtra("title", "Episode 4").putExtra("body", "Soon")
                .putExtra("clickUrl", clickUrl).putExtra("imagePath", imagePath));
        return shown(context, 4);
    }

    /** Schedules one reminder through the bridge as the page does and fires its alarm. */
    private static Notification scheduleAndFire(MainActivity activity, int id, String more)
            throws Exception {
        // The reminder is one hour ahead, so the plugin keeps it and sets an alarm. The more text
        // is spliced into its JSON as extra fields, so it must be empty or begin with a comma.
        call(activity, "schedule", schedule(reminder(id, System.currentTimeMillis() + HOUR, more)));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Only one reminder was scheduled, so the first scheduled alarm is its alarm. Firing it
        // sends that alarm's pending broadcast to the receiver.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        return shown(activity, id);
    }

    @Test
    public void firedAlarmShowsTheScheduledReminder() throws Exception {
        MainActivity activity = AppStart.launch();
        // The permission is granted before scheduling, so the alarm's delivery can post the
        // notification.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notification notification = scheduleAndFire(activity, 9,
                ",\"title\":\"Episode 9\",\"body\":\"Airs in 5 minutes\"");
        assertEquals("episode-reminders", notification.getChannelId());
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("episode-reminders"));
        assertEquals("Episode 9", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Airs in 5 minutes", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_simulcast, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL set means tapping the notification also dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // An empty saved list shows that the reminder's entry was removed when it was delivered.
        assertEquals(0, AnimeReminderSchedulerPlugin.readSaved().length());
    }

    @Test
    public void withoutPermissionNothingIsShownButTheEntryIsDropped() throws Exception {
        MainActivity activity = AppStart.launch();
        // No permission was granted here, so the lookup returns null, yet the saved entry is still
        // removed.
        assertNull(scheduleAndFire(activity, 3, ""));
        assertEquals(0, AnimeReminderSchedulerPlugin.readSaved().length());
    }

    @Test
    public void tapOpensAnHttpsLinkOrElseTheApp() {
        // contentIntent is the PendingIntent run on a tap, and its shadow exposes the intent it
        // wraps.
        Intent tap = shadowOf(receive("https://anilist.co/anime/4", "").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://anilist.co/anime/4", tap.getDataString());
        // With an empty clickUrl the tap falls back to an intent naming MainActivity.
        tap = shadowOf(receive("", "").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverShowsAsBigPictureAndCircleIconElseBigText() throws Exception {
        // A 2000 by 1200 bitmap has a ratio of 2000 / 1200 ≈ 1.67, which can still be checked
        // after any scaling.
        Bitmap cover = Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the centre pixel read back later is exactly red.
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification notification = receive("", file.getPath());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // Android shrinks the picture to its own size; the cover's 5:3 stays.
        assertEquals(5 / 3f, (float) picture.getWidth() / picture.getHeight(), 0.01f);
        // The body text "Soon" shows up as the big picture's summary.
        assertEquals("Soon",
                notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        Bitmap icon = notification.getLargeIcon().getBitmap();
        // A transparent corner and a red centre show that the large icon was cut to a circle from
        // the cover.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // A path to a file that does not exist must fall back to the big text style with no large
        // icon.
        notification = receive("", new File(file.getParent(), "missing.png").getPath());
        assertEquals("android.app.Notification$BigTextStyle",
                notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(notification.getLargeIcon());
    }
}
