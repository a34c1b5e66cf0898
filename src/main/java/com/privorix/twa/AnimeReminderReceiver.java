/*
 * Turns a fired reminder alarm into a notification. It first drops the reminder's saved entry,
 * then checks the notification permission and creates the channel if needed. A tap opens the
 * reminder's https link or returns to the app. When a cached cover file exists, it is downsampled
 * for the large picture and circle-cropped for the icon. The Intent extras it reads are the ones
 * AnimeReminderSchedulerPlugin.scheduleAlarm writes, and the id ties the alarm, the PendingIntent
 * and the notification together.
 */
package com.privorix.twa;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class AnimeReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm can fire while the app process is cold, so the static context is set here
        // before removeSaved and readSaved need it.
        AnimeReminderSchedulerPlugin.setStaticContext(context);
        // A missing id becomes 0. The id is also the notification id, so a second reminder with
        // the same id replaces the first notification instead of stacking.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String imagePath = intent.getStringExtra("imagePath");
        String clickUrl = intent.getStringExtra("clickUrl");
        // The entry is removed before the permission check, so a reminder that can't be shown is
        // still no longer tracked as pending.
        AnimeReminderSchedulerPlugin.removeSaved(context, id);

        // On Android 13 and later, without POST_NOTIFICATIONS granted, the receiver returns
        // silently and the reminder is lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The channel is created only when it is missing, so the first reminder after install or
        // after data is cleared sets it up.
        if (manager.getNotificationChannel(AnimeReminderSchedulerPlugin.CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    AnimeReminderSchedulerPlugin.CHANNEL_ID,
                    "Episode reminders",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent openIntent;
        if (clickUrl != null && clickUrl.startsWith("https://")) {
            openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new copy.
            openIntent = new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Using the reminder id as request code keeps each reminder's tap target distinct, and
        // FLAG_UPDATE_CURRENT refreshes the target when an id is reused.
        PendingIntent pending = PendingIntent.getActivity(
                context, id, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context,
                        AnimeReminderSchedulerPlugin.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_simulcast)
                        .setColor(0xffb9ed58)
                        .setContentTitle(title == null ? "Anime premiere soon" : title)
                        .setContentText(body == null ? "An episode is about to premiere." : body)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body == null ? "An episode is about to premiere." : body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setAutoCancel(true)
                        .setContentIntent(pending);
        // With no usable cover, the BigTextStyle set above stays in place.
        Bitmap image = loadCover(imagePath);
        if (image != null) {
            builder.setLargeIcon(circleCrop(image));
            // This replaces the BigTextStyle, so the expanded view shows the picture with the body
            // as summary.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .setSummaryText(body == null ? "Anime episode premiere" : body));
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Returns null for a null or empty path or a non-file, and otherwise a bitmap whose sides are
     * at most 800 pixels after power-of-two downsampling.
     */
    private static Bitmap loadCover(String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        int max = 800;
        while (bounds.outWidth / sample > max || bounds.outHeight / sample > max) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales a cover to fill a 128px square, centred, and clips it to a circle.
     */
    private static Bitmap circleCrop(Bitmap source) {
        int size = 128;
        // The larger of the two ratios makes the shorter side exactly 128. For a 400x200 cover the
        // scale is max(0.32, 0.64) = 0.64, which gives 256x128 and left = (128 - 256) / 2 = -64,
        // top = 0.
        float scale = Math.max((float) size / source.getWidth(), (float) size / source.getHeight());
        float left = (size - source.getWidth() * scale) / 2f;
        float top = (size - source.getHeight() * scale) / 2f;
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The matrix maps the scaled, shifted cover into the square. Drawing a circle of radius 64
        // paints only inside it, so the corners of the ARGB_8888 bitmap stay transparent.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return circle;
    }
}
