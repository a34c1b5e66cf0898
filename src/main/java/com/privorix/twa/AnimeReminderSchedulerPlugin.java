/*
 * Lets the web layer schedule and cancel episode reminders as Android alarms, and keeps the
 * pending reminders as a JSON array in SharedPreferences under SCHEDULED. schedule validates a
 * batch and drops past entries and duplicate ids. It fetches allowed cover images in parallel on
 * the IO pool, then merges the batch into the saved list and arms one alarm per reminder. cancel
 * and AnimeReminderReceiver, through removeSaved, take entries back out. All three
 * read-modify-write paths hold SAVED_LOCK. readSaved depends on the static context, which
 * MainActivity or the receiver must set first. An alarm is identified by its reminder id, used
 * both in the request code and in the action string, so scheduleAlarm and cancelAlarm must build
 * matching Intents.
 */
package com.privorix.twa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AnimeReminderScheduler")
public class AnimeReminderSchedulerPlugin extends Plugin {
    static final String PREFS = "simcal_anime_reminders";
    static final String SCHEDULED = "scheduled";
    static final String CHANNEL_ID = "episode-reminders";
    /**
     * Four shared threads run the cover downloads and the final merge step of every schedule call.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Held by each read-modify-write of SCHEDULED, so overlapping calls keep each other's changes.
     */
    private static final ReentrantLock SAVED_LOCK = new ReentrantLock();

    @PluginMethod
    public void schedule(PluginCall call) {
        JSArray notifications = call.getArray("notifications");
        if (notifications == null) {
            call.reject("Notifications are required");
            return;
        }
        List<Reminder> reminders = new ArrayList<>();
        Map<String, CompletableFuture<String>> covers = new HashMap<>();
        try {
            for (int i = 0; i < notifications.length(); i += 1) {
                JSONObject item = notifications.getJSONObject(i);
                if (item == null) continue;
                Reminder reminder = new Reminder();
                // id and at are required: a missing or non-numeric value throws JSONException and
                // rejects the whole batch. The other fields fall back to defaults.
                reminder.id = item.getInt("id");
                reminder.title = item.optString("title", "Anime episode");
                reminder.body = item.optString("body", "An episode is about to premiere.");
                reminder.imageUrl = item.optString("imageUrl", "");
                reminder.clickUrl = validClickUrl(item.optString("clickUrl", ""));
                reminder.at = item.getLong("at");
                reminder.exact = item.optBoolean("exact", false);
                // Times at or before now are skipped silently and are not counted in the result.
                if (reminder.at <= System.currentTimeMillis()) continue;
                // A later entry with the same id replaces an earlier one in this batch.
                reminders.removeIf(earlier -> earlier.id == reminder.id);
                reminders.add(reminder);
                // Keying by URL means reminders that share a cover trigger one download. A URL
                // that fails validCoverUrl starts no download and ends up as an empty imagePath.
                if (validCoverUrl(reminder.imageUrl) && !covers.containsKey(reminder.imageUrl)) {
                    covers.put(
                            reminder.imageUrl,
                            CompletableFuture.supplyAsync(() -> cacheCover(reminder.imageUrl), IO));
                }
            }
        } catch (JSONException error) {
            call.reject("Invalid reminder data", error);
            return;
        }

        CompletableFuture
                .allOf(covers.values().toArray(new CompletableFuture[0]))
                .whenComplete((ignored, failure) -> IO.execute(() -> {
                    SAVED_LOCK.lock();
                    try {
                        Map<String, String> resolvedCovers = new HashMap<>();
                        for (Map.Entry<String, CompletableFuture<String>> entry : covers.entrySet()) {
                            try {
                                // Every future is finished once allOf completes, so getNow returns
                                // the downloaded path, or null when cacheCover failed.
                                resolvedCovers.put(entry.getKey(), entry.getValue().getNow(null));
                            } catch (Exception error) {
                                // A cover is an enhancement; the reminder itself must still fire.
                                resolvedCovers.put(entry.getKey(), null);
                            }
                        }
                        JSONArray existing = readSaved();
                        Set<Integer> ids = new HashSet<>();
                        for (Reminder reminder : reminders) {
                            ids.add(reminder.id);
                        }
                        JSONArray retained = new JSONArray();
                        for (int i = 0; i < existing.length(); i += 1) {
                            JSONObject item = existing.optJSONObject(i);
                            // Saved entries with an id from this batch are dropped, so scheduling
                            // an id again replaces its old entry instead of duplicating it.
                            if (item == null || ids.contains(item.optInt("id"))) continue;
                            retained.put(item);
                        }
                        for (Reminder reminder : reminders) {
                            // A reminder whose cover URL was not downloaded finds no key here and
                            // gets null, which is stored as "".
                            String imagePath = resolvedCovers.get(reminder.imageUrl);
                            JSONObject item = new JSONObject();
                            item.put("id", reminder.id);
                            item.put("title", reminder.title);
                            item.put("body", reminder.body);
                            item.put("imagePath", imagePath == null ? "" : imagePath);
                            item.put("clickUrl", reminder.clickUrl);
                            item.put("at", reminder.at);
                            item.put("exact", reminder.exact);
                            retained.put(item);
                            // Because the PendingIntent for an id is identical, AlarmManager
                            // replaces any alarm already set for that id.
                            scheduleAlarm(getContext(), item);
                        }
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so the next lock holder's readSaved sees this list.
                        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().putString(SCHEDULED, retained.toString()).apply();
                        JSObject result = new JSObject();
                        // This counts reminders after filtering. For example, three items, one in
                        // the past and two sharing an id, resolve with scheduled = 1.
                        result.put("scheduled", reminders.size());
                        call.resolve(result);
                    } catch (Exception error) {
                        call.reject("Could not schedule reminders", error);
                    } finally {
                        SAVED_LOCK.unlock();
                    }
                }));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // A missing ids array is treated as nothing to cancel and resolves.
        JSArray requested = call.getArray("ids");
        if (requested == null) {
            call.resolve();
            return;
        }
        SAVED_LOCK.lock();
        try {
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < requested.length(); i += 1) {
                ids.add(requested.getInt(i));
            }
            JSONArray existing = readSaved();
            JSONArray retained = new JSONArray();
            for (int i = 0; i < existing.length(); i += 1) {
                JSONObject item = existing.optJSONObject(i);
                if (item == null) continue;
                int id = item.optInt("id");
                // Only ids found in the saved list have their alarms cancelled. Requested ids that
                // are not saved are ignored.
                if (ids.contains(id)) {
                    cancelAlarm(getContext(), id);
                } else {
                    retained.put(item);
                }
            }
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(SCHEDULED, retained.toString()).apply();
            call.resolve();
        } catch (JSONException error) {
            call.reject("Could not cancel reminders", error);
        } finally {
            SAVED_LOCK.unlock();
        }
    }

    /**
     * Missing or unparsable stored JSON yields an empty array, so callers start from a clean list
     * instead of failing.
     */
    static JSONArray readSaved() {
        String raw = getStaticContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SCHEDULED, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    /**
     * Only the application context is kept, so the static field does not hold on to an Activity.
     */
    private static Context staticContext;
    static void setStaticContext(Context context) { staticContext = context.getApplicationContext(); }
    static Context getStaticContext() { return staticContext; }

    /**
     * Called by schedule for each reminder. It sets the id as both the request code and the action
     * suffix, and copies the display fields into extras for AnimeReminderReceiver.
     */
    static void scheduleAlarm(Context context, JSONObject item) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        int id = item.optInt("id");
        long at = item.optLong("at");
        // Reminders that became due during the cover download are not armed.
        if (at <= System.currentTimeMillis()) return;
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                id,
                new Intent(context, AnimeReminderReceiver.class)
                        .setAction(context.getPackageName() + ".ANIME_REMINDER." + id)
                        .putExtra("id", id)
                        .putExtra("title", item.optString("title"))
                        .putExtra("body", item.optString("body"))
                        .putExtra("imagePath", item.optString("imagePath", ""))
                        .putExtra("clickUrl", item.optString("clickUrl", "")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Exact timing is used only when requested and allowed. Before Android 12 no permission is
        // needed, and later it depends on canScheduleExactAlarms. Otherwise the inexact alarm may
        // fire later than at.
        boolean exact = item.optBoolean("exact", false)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms());
        if (exact) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    /**
     * Intent matching ignores extras, so rebuilding the same component, action and request code is
     * enough to find the alarm. FLAG_NO_CREATE returns null when none exists.
     */
    static void cancelAlarm(Context context, int id) {
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                id,
                new Intent(context, AnimeReminderReceiver.class)
                        .setAction(context.getPackageName() + ".ANIME_REMINDER." + id),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(pending);
        // Cancelling the PendingIntent itself means a later lookup with FLAG_NO_CREATE for this id
        // returns null.
        pending.cancel();
    }

    /**
     * Called from AnimeReminderReceiver when an alarm fires. It rewrites the saved list without
     * that id and skips non-object entries.
     */
    static void removeSaved(Context context, int id) {
        SAVED_LOCK.lock();
        try {
            JSONArray existing = readSaved();
            JSONArray retained = new JSONArray();
            for (int i = 0; i < existing.length(); i += 1) {
                JSONObject item = existing.optJSONObject(i);
                if (item != null && item.optInt("id") != id) retained.put(item);
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(SCHEDULED, retained.toString()).apply();
        } finally {
            SAVED_LOCK.unlock();
        }
    }

    /**
     * Accepts only https URLs whose host is anilist.co or ends in .anilist.co. For example,
     * s4.anilist.co passes, but notanilist.co fails because the leading dot is required.
     */
    static boolean validCoverUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                    && (host.equalsIgnoreCase("anilist.co")
                    || host.toLowerCase(Locale.ROOT).endsWith(".anilist.co"));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns the URL text only for https with a host. Any other input gives "", which makes the
     * receiver open the app.
     */
    private static String validClickUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                return uri.toString();
            }
        } catch (Exception ignored) {
            // An invalid URL falls back to opening the app.
        }
        return "";
    }

    /**
     * Runs on the IO pool and returns an absolute file path or null. The file is named by the
     * SHA-256 of the URL, so a repeated URL with a non-empty cached file skips the network.
     */
    private String cacheCover(String imageUrl) {
        try {
            File directory = new File(getContext().getFilesDir(), "anime-covers");
            // mkdirs returns false when the folder already exists, so isDirectory separates that
            // case from a real failure.
            if (!directory.mkdirs() && !directory.isDirectory()) return null;
            File target = new File(directory, sha256(imageUrl) + ".img");
            if (target.isFile() && target.length() > 0) return target.getAbsolutePath();
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "PrivoRix/1.0 Android");
            try {
                // The limit is 3 MiB (3 x 1024 x 1024). getContentLength is -1 when the server
                // sends no length, so the running total below enforces the same limit during the
                // read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLength() > 3_145_728)
                    return null;
                // Writing to a .tmp file and renaming it means the target name never holds a
                // partial download, which the cache check above would otherwise accept.
                File temp = new File(directory, target.getName() + ".tmp");
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        if (total > 3_145_728) {
                            temp.delete();
                            return null;
                        }
                        out.write(buffer, 0, read);
                    }
                }
                if (!temp.renameTo(target)) {
                    temp.delete();
                    return null;
                }
                return target.getAbsolutePath();
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte, so the result is a fixed-length,
     * file-name-safe key for any URL.
     */
    private static String sha256(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }

    /**
     * Holds one validated entry from a schedule batch until the covers resolve and it is written
     * as JSON.
     */
    private static final class Reminder {
        int id;
        String title;
        String body;
        String imageUrl;
        String clickUrl;
        long at;
        boolean exact;
    }
}
