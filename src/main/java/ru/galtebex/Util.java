/*
 * Static helpers that play a sound resource, build and post notifications, measure and format
 * distances, parse dates, format money and durations, check card numbers and render HTML. State
 * lives in two static fields: mPlayer exists from a playSound call until its sound completes, and
 * notificationManager is cached by buildNotification. showNotification relies on that order,
 * building first and only then finding a manager to post with.
 */
package ru.galtebex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.example.admin.testserviece2.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util {

    public static final long T_01_01_2020 = (1577836800L); //01-01-2020 00:00

    public static final int MAX_LOCAL_PHONE_LENGTH = 6;
    public static final int MAX_FEDERAL_PHONE_LENGTH = 10;

    /**
     * All nine codes differ, so each permission or rationale result maps back to its request.
     */
    public static final int REQCODE_PERMISSION_INSTALL_APK = 555;
    public static final int REQCODE_PERMISSION_WRITE_FILE = 556;
    public static final int REQCODE_RATIONALE_WRITE_FILE = 557;
    public static final int REQCODE_PERMISSION_LOCATION = 558;
    public static final int REQCODE_RATIONALE_LOCATION = 559;
    public static final int REQCODE_PERMISSION_CALL_PHONE = 560;
    public static final int REQCODE_RATIONALE_CALL_PHONE = 561;
    public static final int REQCODE_PERMISSION_BKGR_LOC = 562;
    public static final int REQCODE_RATIONALE_BKGR_LOC = 563;

    public static final long TZ_SERVER = (1000*60*60*4L);

    public static final int COLOR_WARN = 0xFFACA61D;

    public static final String apkFileName = "md.apk";

    /**
     * Reuses one shared player and stops any sound it is still playing; setup errors are printed
     * and swallowed, so callers never see them.
     */
    public static void playSound(Context context, int resId){
        try {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);

            if (mPlayer==null) {
                mPlayer = new MediaPlayer();

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Clearing the field after release makes the next call build a new player
                        // instead of touching a released one.
                        mediaPlayer.release();
                        mPlayer = null;
                    }
                });
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
            }
            if (mPlayer.isPlaying()){
                mPlayer.stop();
            }
            // setDataSource needs the idle state that reset restores on a used player.
            mPlayer.reset();
            mPlayer.setDataSource(context, uri);

            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // onPrepared starts playback, so this returns at once, and errors during background
            // preparation never reach the catch below.
            mPlayer.prepareAsync();

        }
        catch (Exception ex){
            ex.printStackTrace();

        }
    }

    /**
     * These count seconds: a minute is 60, an hour 3,600, a day 86,400.
     */
    public static final int WAIT_TIME_MINUTES = 60;
    public static final int WAIT_TIME_HOURS = 60*WAIT_TIME_MINUTES;
    public static final int WAIT_TIME_DAYS = 24*WAIT_TIME_HOURS;

    public static NotificationManager notificationManager;
    public static final String MAIAMI_NOTIFY_CHANNEL_ID = "maiami_driver_notify_channel_id";
    public static MediaPlayer mPlayer;

    /**
     * Returns null for a null or empty message; otherwise it returns a notification whose tap
     * reopens activityClass and whose expanded view shows the whole message.
     */
    public static Notification buildNotification(Context context, Class<?> activityClass, String msg, boolean needSound, int reqCode){
        if (TextUtils.isEmpty(msg)) return null;

        String title = context.getResources().getString(R.string.taxi_maiami);

        Intent push = new Intent(context, activityClass);
        push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        // With request code 0 and the same intent, every notification shares one PendingIntent,
        // which UPDATE_CURRENT refreshes in place.
        if (Build.VERSION.SDK_INT>=23) {
            contentIntent = PendingIntent.getActivity(context, 0, push, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            contentIntent = PendingIntent.getActivity(context, 0, push, 0);
        }

        if (notificationManager==null) notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT>=26) {
            if (notificationManager!=null) {
                // The channel is created only when absent, so it keeps the name and importance it
                // first got.
                if (notificationManager.getNotificationChannel(MAIAMI_NOTIFY_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(MAIAMI_NOTIFY_CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MAIAMI_NOTIFY_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setTicker(title)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setSmallIcon(R.drawable.ic_local_taxi_white_24dp);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        }
        else{
            builder.setSmallIcon(R.drawable.icon);
        }
        if (needSound){
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
        else{
            // From API 26 the channel's sound plays whatever the defaults say; this keeps it quiet.
            builder.setSilent(true);
        }
        if (Build.VERSION.SDK_INT>=26){
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        return new NotificationCompat.BigTextStyle(builder).bigText(msg).build();
    }

    /**
     * Builds first because that call caches notificationManager; reqCode serves as the
     * notification id, so a later call with the same code replaces the shown notification.
     */
    public static void showNotification(Context context, Class<?> activityClass, String msg, boolean needSound, int reqCode) {
        Notification notification = buildNotification(context, activityClass, msg, needSound, reqCode);
        if (notificationManager != null) {
            if (notification != null) {
                notificationManager.notify(reqCode, notification);
            }
        }
    }

    /**
     * Returns whole metres, truncated; a coordinate of exactly 0 counts as unset and gives -1, as
     * does any failure, so points on the equator or prime meridian also yield -1.
     */
    public static int geoDist(double lat1, double lon1, double lat2, double lon2){
        int ret = -1;
        if (lat1==0 || lon1==0 || lat2==0 || lon2==0) return ret;

        try {
            float[] results = new float[3];
            Location.distanceBetween(lat1, lon1, lat2, lon2, results);
            ret = (int) results[0];
        }
        catch (Exception ex){

        }
        return ret;
    }

    /**
     * 999 gives 999 м; 1500 gives 1.5 км and 9999 rounds to 10.0 км; 12345 gives 12 км.
     * Locale.ROOT keeps a dot as the separator.
     */
    public static String formatDist(int meters){
        if (meters < 1000){
            return String.format(Locale.ROOT, "%d м", meters);
        }
        else if (meters < 10000){
            return String.format(Locale.ROOT, "%.1f км", meters / 1000.0);
        }
        else{
            return String.format(Locale.ROOT, "%.0f км", meters / 1000.0);
        }
    }


    /**
     * Returns epoch milliseconds, or 0 when parsing fails; no zone is set, so the device default
     * applies, and each call gets its own formatter since SimpleDateFormat is not thread-safe.
     */
    public static long strToMs(String srcValue, String pattern){
        try{
            return new SimpleDateFormat(pattern, Locale.ROOT).parse(srcValue).getTime();
        }
        catch (Exception ex){
            return 0;
        }
    }

    /**
     * Only whole cents count: 12.004 truncates to 1200 and prints 12, while 12.999 gives 1299 and
     * rounds to 13.00.
     */
    public static String currencyToStr(double dVal){
        // The cast truncates, so 12.5 becomes 1250 and prints "12.50", while 12.0 prints "12";
        // -3.5 prints "-3.50". No locale is given, so the decimal separator follows the device.
        long cents = (long) (dVal * 100);
        if (cents % 100 != 0){
            return String.format("%.2f", dVal);
        }
        else{
            return String.format("%.0f", dVal);
        }
    }

    /**
     * Luhn check from the rightmost digit, doubling every second one; non-digits such as spaces
     * are skipped and 16 to 20 digits are required. 4111 1111 1111 1111 sums to 30 and passes.
     */
    public static boolean checkCardNum(String cardNumber){
        if (TextUtils.isEmpty(cardNumber)) return false;
        int sum = 0;
        boolean dbl = false;
        int digits = 0;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            String s = cardNumber.charAt(i) + "";
            int r = "0123456789".indexOf(s);
            if (r >= 0) {
                if (dbl) {
                    r = r + r;
                    if (r > 9) {
                        // Sums the doubled value's digits: 7 becomes 14, then 1 + 4 = 5.
                        r = 1 + (r - 10);
                    }
                }
                sum += r;
                dbl = !dbl;
                digits += 1;
                if (digits > 20) return false;
            }
        }
        return ((digits >= 16) && (sum % 10 == 0));
    }


    public static Spanned fromHtml(String html){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        else{
            return Html.fromHtml(html);
        }
    }

    /**
     * Formats hours-minutes-seconds, dropping sign and whole days: 3,723,000 ms gives 01-02-03,
     * and 90,000 s wraps to 3,600, giving 01-00-00.
     */
    public static String getTimeStr(long ms){
        ms = Math.abs(ms/1000) % WAIT_TIME_DAYS;
        // Arguments are evaluated left to right, so the compound assignment changes ms only after
        // hours and minutes are taken.
        return String.format(Locale.ROOT,"%02d-%02d-%02d", ms/ WAIT_TIME_HOURS, (ms% WAIT_TIME_HOURS)/ WAIT_TIME_MINUTES, ms%= WAIT_TIME_MINUTES);
    }

}
