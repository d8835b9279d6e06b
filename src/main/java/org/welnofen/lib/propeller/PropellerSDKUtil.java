package org.welnofen.lib.propeller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal utilities of the SDK: logging, device and network information, HTTP clients,
 * notifications and alarms.
 */
final class PropellerSDKUtil {

    /**
     * The log levels.
     */
    enum LogLevel {

        /**
         * Verbose messages.
         */
        VERBOSE,

        /**
         * Debug messages.
         */
        DEBUG,

        /**
         * Warnings.
         */
        WARN,

        /**
         * Errors.
         */
        ERROR
    }

    /**
     * The log tag of the SDK.
     */
    private static final String LOG_TAG = "PropellerSDK";

    /**
     * The SDK version.
     */
    static final String SDK_VERSION = "3.3";

    /**
     * The SDK build number.
     */
    static final String SDK_BUILD_NUMBER = "106";

    /**
     * The Welnofen ID that marks a notification as the SDK's.
     */
    private static final String NOTIFICATION_WELNOFEN_ID = "faddface";

    /**
     * The tag of the notifications the SDK posts.
     */
    private static final String NOTIFICATION_TAG = "PropellerSDK";

    /**
     * The notification channel of the SDK's notifications.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "propeller_sdk";

    /**
     * The hour at which the local night starts.
     */
    private static final int NIGHT_START_HOUR = 22;

    /**
     * The hour at which the local night ends.
     */
    private static final int MORNING_HOUR = 9;

    /**
     * The account type of the device's Google accounts.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The key of the ID made for a device without an Android ID.
     */
    private static final String UID_KEY = "uid";

    /**
     * The ID of the next notification posted.
     */
    private static final AtomicInteger sNextNotificationId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * Not instantiable.
     */
    private PropellerSDKUtil() {
    }

    /**
     * Logs the specified message.
     *
     * @param level The log level.
     * @param message The message.
     */
    static void log(LogLevel level, String message) {
        log(level, null, message);
    }

    /**
     * Logs the specified message and throwable.
     *
     * @param level The log level.
     * @param throwable The throwable or {@code null} if none.
     * @param message The message.
     */
    static void log(LogLevel level, Throwable throwable, String message) {
        switch (level) {
            case VERBOSE:
                Log.v(LOG_TAG, message, throwable);
                break;
            case DEBUG:
                Log.d(LOG_TAG, message, throwable);
                break;
            case WARN:
                Log.w(LOG_TAG, message, throwable);
                break;
            default:
                Log.e(LOG_TAG, message, throwable);
                break;
        }
    }

    /**
     * Logs the specified message with the caller at the specified stack depth.
     *
     * @param level The log level.
     * @param message The message.
     * @param depth The stack depth of the caller to name: 0 for the method calling this one, 1
     * for its caller, and so on.
     */
    static void log(LogLevel level, String message, int depth) {
        log(level, getLogString(message, depth + 1));
    }

    /**
     * Returns the specified message with the caller at the specified stack depth.
     *
     * @param message The message.
     * @param depth The stack depth of the caller to name: 0 for the method calling this one, 1
     * for its caller, and so on.
     * @return The message, preceded by the caller's class, method and line.
     */
    static String getLogString(String message, int depth) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        if (depth + 1 >= stackTrace.length) {
            return message;
        }

        StackTraceElement caller = stackTrace[depth + 1];

        return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() +
                ":" + caller.getLineNumber() + "): " + message;
    }

    /**
     * Returns the device's unique ID: its Android ID, or else an ID made once and kept.
     *
     * @param context The current context.
     * @return The device ID.
     */
    static String getUID(Context context) {
        String uid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(uid)) {
            SharedPreferences sharedPreferences = context.getApplicationContext()
                    .getSharedPreferences(context.getPackageName() + ".psdk.device",
                            Context.MODE_PRIVATE);

            uid = sharedPreferences.getString(UID_KEY, null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(UID_KEY, uid).commit();
            }
        }

        return uid;
    }

    /**
     * Returns whether the device has a network connection.
     *
     * @param context The current context.
     * @return {@code true} if connected, {@code false} otherwise.
     */
    static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns whether the specified device is in the sample: a factor N picks about one device in
     * N, the same devices each time.
     *
     * @param deviceId The device ID.
     * @param factor The sample factor; {@code null} or not positive picks no device.
     * @return {@code true} if the device is sampled, {@code false} otherwise.
     */
    static boolean shouldSample(String deviceId, Long factor) {
        if (deviceId == null || factor == null || factor <= 0) {
            return false;
        }

        return (deviceId.hashCode() & 0x7fffffffL) % factor == 0;
    }

    /**
     * Returns the base URL, scheme and authority, of the specified URI.
     *
     * @param uri The URI.
     * @return The base URL, e.g. "https://example.com:8080".
     */
    static String getBaseUrl(Uri uri) {
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * Returns the path of the specified URI.
     *
     * @param uri The URI.
     * @return The encoded path, empty if none.
     */
    static String getUrlPath(Uri uri) {
        String path = uri.getEncodedPath();

        return (path == null) ? "" : path;
    }

    /**
     * Returns an {@link AsyncHttpClient} for the specified base URL, which runs each request off
     * the UI thread and calls its callback on the UI thread.
     *
     * @param baseUrl The base URL.
     * @return The HTTP client.
     */
    static AsyncHttpClient getHttpClient(String baseUrl) {
        return new AsyncHttpClient(new AsyncRequestExecutorFactory() {

            @Override
            public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client,
                    final AsyncCallback callback) {
                return new AsyncRequestExecutor() {

                    @Override
                    public void execute(HttpRequest httpRequest) {
                        new HttpRequestTask(client, callback).execute(httpRequest);
                    }
                };
            }
        }, baseUrl);
    }

    /**
     * Returns the login data of the device's account: a JSON string with the provider and the
     * email.
     *
     * @param activity The current activity.
     * @param anyAccountType {@code true} to take an account of any type, {@code false} for Google
     * accounts only.
     * @return The login data, or {@code null} if the device has no account with an email.
     */
    static String getDefaultCredentials(Activity activity, boolean anyAccountType) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = anyAccountType ? accountManager.getAccounts() :
                accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);

        for (Account account : accounts) {
            if (account.name.contains("@")) {
                try {
                    JSONObject credentials = new JSONObject();

                    credentials.put("provider",
                            GOOGLE_ACCOUNT_TYPE.equals(account.type) ? "google" : account.type);
                    credentials.put("email", account.name);
                    return credentials.toString();
                }
                catch (JSONException ex) {
                    log(LogLevel.WARN, ex, "Problem building the default credentials");
                }
            }
        }

        return null;
    }

    /**
     * Logs the SDK version.
     *
     * @param context The current context.
     */
    static void logSDKVersion(Context context) {
        log(LogLevel.DEBUG, "Propeller SDK version " + SDK_VERSION + " (build " + SDK_BUILD_NUMBER +
                ") in " + context.getPackageName());
    }

    /**
     * Logs the memory use of the application.
     *
     * @param collectGarbage {@code true} to collect garbage first, {@code false} otherwise.
     */
    static void dumpMemoryInfo(boolean collectGarbage) {
        Runtime runtime = Runtime.getRuntime();

        if (collectGarbage) {
            System.gc();
        }
        log(LogLevel.DEBUG, "Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 +
                " KB used, " + runtime.totalMemory() / 1024 + " KB total, " +
                runtime.maxMemory() / 1024 + " KB max, native heap " +
                android.os.Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
    }

    /**
     * Returns the resource ID of the application's icon.
     *
     * @param activity The current activity.
     * @return The icon's resource ID, 0 if none.
     */
    static int getApplicationIconResId(Activity activity) {
        return activity.getApplicationInfo().icon;
    }

    /**
     * Returns the application's label.
     *
     * @param context The current context.
     * @return The application's label.
     */
    static String getApplicationLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                .toString();
    }

    /**
     * Cancels the notifications the SDK posted.
     *
     * @param context The current context.
     */
    static void clearNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (NOTIFICATION_TAG.equals(notification.getTag())) {
                notificationManager.cancel(NOTIFICATION_TAG, notification.getId());
            }
        }
    }

    /**
     * Posts a notification.
     *
     * @param context The current context.
     * @param launchIntent The {@link Intent} to start when the notification is tapped, or {@code
     * null} if none.
     * @param smallIcon The small icon's resource ID.
     * @param ticker The ticker text.
     * @param largeIcon The large icon or {@code null} if none.
     * @param title The title.
     * @param text The text.
     * @param number The number shown with the notification.
     * @return {@code true} if posted, {@code false} otherwise.
     */
    static boolean postNotification(Context context, Intent launchIntent, int smallIcon,
            String ticker, Bitmap largeIcon, String title, String text, int number) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = sNextNotificationId.getAndIncrement();
        Notification.Builder builder;

        if (notificationManager == null || smallIcon == 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getApplicationLabel(context),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(number)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(NOTIFICATION_TAG, notificationId, builder.build());

        return true;
    }

    /**
     * Returns the resource ID of the notifications' small icon: the application icon stored when
     * the game started.
     *
     * @param context The current context.
     * @return The icon's resource ID, 0 if none.
     */
    static int getNotificationSmallIconResId(Context context) {
        return PropellerSDKStorage.loadApplicationIconData(context);
    }

    /**
     * Returns the notifications' large icon: the application icon stored when the game started.
     *
     * @param context The current context.
     * @return The icon, or {@code null} if none.
     */
    static Bitmap getNotificationLargeIconBitmap(Context context) {
        int iconResId = getNotificationSmallIconResId(context);

        return (iconResId == 0) ? null :
                BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    /**
     * Returns whether the application is running.
     *
     * @param context The current context.
     * @param foregroundOnly {@code true} if it must run in the foreground, {@code false}
     * otherwise.
     * @return {@code true} if the application is running, {@code false} otherwise.
     */
    static boolean isApplicationRunning(Context context, boolean foregroundOnly) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName()) && (!foregroundOnly ||
                        process.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Schedules an alarm that broadcasts to the specified receiver with the specified extras and
     * the Welnofen ID of the SDK's notifications.  An alarm of the same ID replaces the earlier
     * one.
     *
     * @param context The current context.
     * @param id The alarm's ID.
     * @param receiver The receiver's class.
     * @param extras The extras or {@code null} if none.
     * @param time The alarm's time in milliseconds.
     * @param flags The flags of the alarm's {@link Intent}.
     * @return {@code true} if scheduled, {@code false} if the time has passed.
     */
    static boolean scheduleAlarm(Context context, int id, Class<?> receiver, Bundle extras,
            long time, int flags) {
        if (time <= System.currentTimeMillis()) {
            return false;
        }

        Intent intent = new Intent(context, receiver);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("welnofenId", NOTIFICATION_WELNOFEN_ID);
        intent.addFlags(flags);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        return true;
    }

    /**
     * Moves a time in the local night to the next morning; other times stay.
     *
     * @param time The time in milliseconds.
     * @return The time, moved out of the night.
     */
    static long normalizeLocalNotificationTime(long time) {
        Calendar calendar = Calendar.getInstance();
        int hour;

        calendar.setTimeInMillis(time);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= MORNING_HOUR && hour < NIGHT_START_HOUR) {
            return time;
        }
        if (hour >= NIGHT_START_HOUR) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, MORNING_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Runs an HTTP request off the UI thread and hands its response, or its error, to the
     * callback on the UI thread.
     */
    private static final class HttpRequestTask extends AsyncTask<HttpRequest, Void, Object> {

        /**
         * The HTTP client running the request.
         */
        private final AsyncHttpClient mClient;

        /**
         * The callback of the request.
         */
        private final AsyncCallback mCallback;

        /**
         * Constructs the task.
         *
         * @param client The HTTP client running the request.
         * @param callback The callback of the request.
         */
        HttpRequestTask(AsyncHttpClient client, AsyncCallback callback) {
            mClient = client;
            mCallback = callback;
        }

        @Override
        protected Object doInBackground(HttpRequest... httpRequests) {
            try {
                return mClient.tryMany(httpRequests[0]);
            }
            catch (HttpRequestException ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof HttpResponse) {
                mCallback.onComplete((HttpResponse) result);
            }
            else {
                mCallback.onError((result instanceof Exception) ? (Exception) result :
                        new IOException("No response"));
            }
        }
    }
}
