/*
 * Robolectric tests that drive push messages, tournament syncs and game start through the SDK,
 * then read the notifications and alarms left on the shadowed system services. Helpers set the
 * game process's importance, build push intents and read the shadow notification and alarm lists.
 * localHourNow shifts the default time zone so the local hour is fixed, and restoreTimeZone puts
 * the captured zone back after each test. Tests that expect a posted notification first mark the
 * game as in the background. Tournament tests sync and wait for one info broadcast before reading
 * alarms.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.welnofen.propellersdkunity.PropellerUnityActivity;

public class NotificationsTest extends SdkTestSupport {

    /**
     * The payload each push carries. The launch-intent check compares it as is, and the
     * launch-parameter check compares it URL-encoded.
     */
    private static final String WELNOFEN_DATA = "{\"tournament\":\"t-spring\"}";

    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default zone, so
     * restoreTimeZone can put it back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mTimeZone);
    }

    private void gameInForeground(boolean foreground) {
        // The process name is the package name, which isApplicationRunning matches on. Background
        // uses IMPORTANCE_CACHED, which fails the foreground-only importance check.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                mApplication.getPackageName(), 1, null);

        process.importance = foreground ?
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND :
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the shadow's whole process list with this one process, so an earlier call in
        // the same test is overwritten.
        shadowOf((ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(List.of(process));
    }

    /** A push message as the game's push receiver gets it. */
    private static Intent push(String welnofenId, String message) {
        // "faddface" matches the SDK's notification Welnofen ID, the same extra key that
        // scheduleAlarm writes. The tests pass null or "cafebabe" as foreign IDs.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");

        intent.putExtra("welnofenId", welnofenId);
        intent.putExtra("welnofenData", WELNOFEN_DATA);
        intent.putExtra("message", message);
        // The ticker comes from this custom data, so the first test expects "Spring news" as the
        // ticker text.
        intent.putExtra("customData", "{\"ticker\":\"Spring news\"}");
        return intent;
    }

    private Intent gameLaunchIntent() {
        return new Intent(mApplication, PropellerUnityActivity.class);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) mApplication.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }

    /** Makes the local time now fall at the given hour. */
    private static void localHourNow(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the whole-hour offset in -11..+12 that turns the current UTC hour into the wanted
        // one. For hour 12 at UTC 20: floorMod(3, 24) - 11 = -8, giving GMT-08:00 and 12:00
        // locally. For hour 2 at UTC 20: floorMod(-7, 24) = 17, and 17 - 11 = 6, giving GMT+06:00.
        int offset = Math.floorMod(hour - utcHour + 11, 24) - 11;

        // "%+03d" always writes a sign and two digits, e.g. "+06" or "-08".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @Test
    public void aPushMessagePostsOneNotificationThatOpensTheGameWithThePayload() {
        Intent launch = gameLaunchIntent();
        // Extras on the launch intent are keyed by this package-based prefix plus "id" or "data".
        String prefix = mApplication.getPackageName() + ".intent_extra_psdk_welnofen_";

        gameInForeground(false);
        assertTrue(PropellerSDK.handleGCMNotification(mApplication,
                push("faddface", "{\"alert\":\"Your turn\",\"badge\":2}"), launch));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Propeller Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spring news", notification.tickerText);
        // The notification number comes from the message's "badge", here 2.
        assertEquals(2, notification.number);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PropellerUnityActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("faddface", opened.getStringExtra(prefix + "id"));
        assertEquals(WELNOFEN_DATA, opened.getStringExtra(prefix + "data"));
    }

    @Test
    public void onlyAWellFormedWelnofenMessageForAGameInTheBackgroundIsPosted() {
        String message = "{\"alert\":\"Your turn\"}";

        gameInForeground(false);
        // Four rejections: no Welnofen ID, a foreign ID, a message that is not valid JSON, and,
        // below, a game in the foreground. None of them posts.
        assertFalse(PropellerSDK.handleGCMNotification(mApplication, push(null, message),
                gameLaunchIntent()));
        assertFalse(PropellerSDK.handleGCMNotification(mApplication, push("cafebabe", message),
                gameLaunchIntent()));
        assertFalse(PropellerSDK.handleGCMNotification(mApplication, push("faddface", "{alert"),
                gameLaunchIntent()));
        gameInForeground(true);
        assertFalse(PropellerSDK.handleGCMNotification(mApplication, push("faddface", message),
                gameLaunchIntent()));
        assertEquals(0, posted().size());
    }

    @Test
    public void theNotificationPayloadGoesWithTheNextLaunchOnce() throws Exception {
        Intent launch = gameLaunchIntent();
        RecordingListener listener = new RecordingListener();
        String params = mApplication.getPackageName() + ".intent_extra_psdk_params";

        gameInForeground(false);
        PropellerSDK.handleGCMNotification(mApplication,
                push("faddface", "{\"alert\":\"Your turn\"}"), launch);
        // The tap starts a new process: only the launch intent carries the payload.
        clear(PropellerSDK.class, "sNotificationWelnofenId");
        clear(PropellerSDK.class, "sNotificationWelnofenData");

        // An empty bundle holds no payload and is refused. The launch intent's extras, filled by
        // handleGCMNotification, restore the cleared fields.
        assertFalse(PropellerSDK.handleNotification(new Bundle(), true));
        assertTrue(PropellerSDK.handleNotification(launch.getExtras(), true));
        initialize(null);
        PropellerSDK.instance().launch(listener);
        Bundle first = shadowOf(mGame.get()).getNextStartedActivityForResult().intent
                .getBundleExtra(params);
        // A second launch must not repeat the payload, so the notification ID is passed only once.
        PropellerSDK.instance().launch(listener);
        Bundle second = shadowOf(mGame.get()).getNextStartedActivityForResult().intent
                .getBundleExtra(params);

        assertEquals("faddface", first.getString("notificationID"));
        assertEquals(URLEncoder.encode(WELNOFEN_DATA, "UTF-8"), first.getString("notificationData"));
        assertFalse(second.containsKey("notificationID"));
    }

    @Test
    public void tournamentAlarmsPostTheirNotificationOpeningTheGame() {
        List<Intent> infos = broadcasts("PropellerSDKTournamentInfo");

        localHourNow(12);
        initialize(null);
        PropellerSDK.instance().syncTournamentInfo();
        // Alarms are read only after the sync's single info broadcast arrives.
        await(() -> infos.size() == 1);

        // Spring: its end (the server's message) and three hours before it; summer: its start
        // and three hours before its end. Starts already past and the French tournament are not.
        assertEquals(4, alarms().size());
        // Now, truncated to whole seconds, plus 172800 s (two days). The 5000 ms window absorbs
        // the time between the sync and this line.
        long springEnd = (System.currentTimeMillis() / 1000 + 172800) * 1000;
        ScheduledAlarm end = alarms().stream()
                .filter(alarm -> Math.abs(alarm.getTriggerAtMs() - springEnd) < 5000)
                .findFirst().get();

        gameInForeground(false);
        // Handing the alarm's saved broadcast intent straight to the receiver stands for the alarm
        // firing.
        new PropellerSDKLocalNotificationReceiver().onReceive(mApplication,
                shadowOf(end.operation).getSavedIntent());

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("The Spring Cup has ended", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PropellerUnityActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void atNightOnlyTheFirstMovedNotificationOfATournamentIsScheduled() {
        List<Intent> infos = broadcasts("PropellerSDKTournamentInfo");

        // At 02:00 local time, normalizeLocalNotificationTime moves night times to 09:00. Because
        // the hour is below 9, no day is added, so every alarm checked below lands at 09:00.
        localHourNow(2);
        initialize(null);
        PropellerSDK.instance().syncTournamentInfo();
        await(() -> infos.size() == 1);

        // Two alarms remain here, against four when the sync runs at noon.
        assertEquals(2, alarms().size());
        Calendar calendar = Calendar.getInstance();
        for (ScheduledAlarm alarm : alarms()) {
            calendar.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, calendar.get(Calendar.MINUTE));
        }
    }

    @Test
    public void startingTheGameClearsTheSdksNotificationsOnly() {
        NotificationManager notificationManager =
                (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);

        gameInForeground(false);
        PropellerSDK.handleGCMNotification(mApplication,
                push("faddface", "{\"alert\":\"Your turn\"}"), gameLaunchIntent());
        // Posted under another tag and channel. clearNotifications cancels only the SDK's tag, so
        // this one must survive.
        notificationManager.notify("game", 1, new Notification.Builder(mApplication, "game")
                .setSmallIcon(android.R.drawable.star_on).build());
        assertEquals(2, posted().size());

        // setup runs the activity through create, start and resume. Afterwards only the foreign
        // notification is left out of the two.
        Robolectric.buildActivity(PropellerUnityActivity.class).setup();

        assertEquals(1, posted().size());
    }
}
