/*
 * Checks SDK rules that need no open screen: JSON conversion to Bundles, maps and lists, typed
 * reading of stored dynamic data with defaults, cooldown expiry and restore, device sampling, and
 * the moving of notification times. Each test runs on the game activity and servers that
 * SdkTestSupport starts. The cooldown test also initializes the SDK and then expects no /presence
 * request.
 */
package org.welnofen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends SdkTestSupport {

    @Test
    public void jsonBecomesBundlesMapsAndListsAndBack() throws Exception {
        // Covers each JSON value kind once: string, boolean, integer, double, a nested object
        // holding a null, and an array that mixes an object, a string and a number.
        JSONObject json = new JSONObject("{\"s\":\"x\",\"b\":true,\"i\":90,\"d\":1.5," +
                "\"o\":{\"n\":null},\"a\":[{\"k\":1},\"p\",2]}");

        Bundle bundle = JSONHelper.toBundle(json);
        assertEquals("x", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        // Whole numbers come out of the Bundle as Long, while toMap below keeps the same 90 as an
        // Integer.
        assertEquals(90L, bundle.get("i"));
        assertEquals(1.5, bundle.get("d"));
        assertTrue(bundle.getBundle("o").containsKey("n"));
        // Array entries become Parcelables: objects stay Bundles, and strings and numbers are
        // wrapped in PrimitiveParcelable.
        ArrayList<Parcelable> array = bundle.getParcelableArrayList("a");
        assertEquals(1L, ((Bundle) array.get(0)).get("k"));
        assertEquals("p", ((PrimitiveParcelable) array.get(1)).value());
        assertEquals(2L, ((PrimitiveParcelable) array.get(2)).value());

        Map<String, Object> map = JSONHelper.toMap(json);
        assertEquals(90, (int) (Integer) map.get("i"));
        assertEquals(Boolean.TRUE, map.get("b"));
        assertTrue(((List<?>) map.get("a")).get(0) instanceof Map);

        JSONArray stored = new JSONArray("[{\"name\":\"Cup\",\"rate\":0.5," +
                "\"start\":1700000000000,\"tags\":[\"US\",\"CA\"]},7]");
        // Goes from list to JSONArray to text and back to JSONArray, then compares both arrays
        // through toMap, so values are compared rather than JSON objects.
        JSONArray roundTrip = new JSONArray(
                JSONHelper.toJSONArray(JSONHelper.toList(stored, true)).toString());
        assertEquals(JSONHelper.toMap(new JSONObject().put("v", stored)),
                JSONHelper.toMap(new JSONObject().put("v", roundTrip)));
        // An array placed directly inside another array has no Bundle form, so toBundle throws.
        assertThrows(JSONException.class,
                () -> JSONHelper.toBundle(new JSONObject("{\"a\":[[1]]}")));
    }

    @Test
    public void dynamicDataIsReadByItsTypeElseItsDefault() {
        Activity activity = mGame.get();
        Bundle pieces = new Bundle();

        // Each entry is JSON text with dataType and dataValue. The cases are a valid integer (45),
        // a string type on an integer key (1), an unknown type (600), broken JSON (86400) and an
        // integer that does not parse (1). Every case but the first falls back to the key's
        // default.
        pieces.putString("cooldownSyncChallengeCounts", "{\"dataType\":\"integer\",\"dataValue\":\"45\"}");
        pieces.putString("analyticsSampleFactorLaunch", "{\"dataType\":\"string\",\"dataValue\":\"7\"}");
        pieces.putString("cooldownSyncTournamentInfo", "{\"dataType\":\"weird\",\"dataValue\":\"7\"}");
        pieces.putString("cooldownRequestDynamicData", "{\"dataType\":");
        pieces.putString("analyticsSampleFactorAppRun", "{\"dataType\":\"integer\",\"dataValue\":\"x\"}");
        pieces.putString("onlineSdkUrl", "{\"dataType\":\"string\",\"dataValue\":\"http://sdk\"}");
        PropellerSDKStorage.storeDynamicData(activity, pieces);

        assertEquals(45L, PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(activity));
        assertEquals(1L, PropellerSDKDynamicData.ANALYTICS_SAMPLE_FACTOR_LAUNCH.value(activity));
        assertEquals(600L, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.value(activity));
        assertEquals(86400L, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.value(activity));
        assertEquals(1L, PropellerSDKDynamicData.ANALYTICS_SAMPLE_FACTOR_APP_RUN.value(activity));
        assertEquals("http://sdk", PropellerSDKDynamicData.ONLINE_SDK_URL.value(activity));
        // With nothing stored and no debug servers set, the CDN URL reads null; after useServers
        // it reads the servers' URL.
        assertNull(PropellerSDKDynamicData.CDN_API_URL.value(activity));
        useServers();
        assertEquals(mServer.cdnApiUrl(), PropellerSDKDynamicData.CDN_API_URL.value(activity));
    }

    @Test
    public void cooldownsExpireAndStoredOnesAreRestoredNoLongerThanTheServersPeriod() {
        PropellerSDKCooldownManager cooldowns = PropellerSDKCooldownManager.instance();
        String key = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();

        // A key that was never started counts as expired, and restarting it with 0 ms expires it
        // at once.
        assertTrue(cooldowns.hasExpired("k"));
        cooldowns.start(mGame.get(), "k", 60000);
        assertFalse(cooldowns.hasExpired("k"));
        cooldowns.start(mGame.get(), "k", 0);
        assertTrue(cooldowns.hasExpired("k"));

        // Stores an end one day ahead (86400000 ms). After initialize the restored end is within 5
        // s of now plus 600000 ms, so the longer stored end has been cut back. The sync that
        // follows falls inside the cooldown and sends nothing.
        PropellerSDKStorage.storeCooldownData(mGame.get(), key,
                System.currentTimeMillis() + 86400000L);
        initialize(null);
        long end = cooldowns.getEndDate(key);
        assertEquals(System.currentTimeMillis() + 600000L, end, 5000);
        PropellerSDK.instance().syncTournamentInfo();
        settle();
        assertEquals(0, mServer.received("/presence").size());
    }

    @Test
    public void samplingPicksAboutOneDeviceInNTheSameEachTime() {
        int picked = 0;

        // Null, zero and negative factors never sample, and factor 1 always does. With factor 10,
        // each id must give the same answer twice, and between 800 and 1200 of the 10000 ids are
        // picked.
        assertFalse(PropellerSDKUtil.shouldSample("device", null));
        assertFalse(PropellerSDKUtil.shouldSample("device", 0L));
        assertFalse(PropellerSDKUtil.shouldSample("device", -3L));
        assertTrue(PropellerSDKUtil.shouldSample("device", 1L));
        for (int i = 0; i < 10000; ++i) {
            boolean sampled = PropellerSDKUtil.shouldSample("device-" + i, 10L);

            assertEquals(sampled, PropellerSDKUtil.shouldSample("device-" + i, 10L));
            picked += sampled ? 1 : 0;
        }
        assertTrue("picked " + picked, picked > 800 && picked < 1200);
    }

    @Test
    public void nightTimesMoveToTheNextMorning() {
        // Saves the default zone and sets UTC so the hour offsets are local times, then restores
        // it in finally so other tests keep their zone.
        TimeZone timeZone = TimeZone.getDefault();
        long day = 1773100800000L;  // 2026-03-10 00:00 UTC
        long hour = 3600000L;

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 23:30 and 22:00 both move to 09:00 the next day (day + 33 h), 03:00 moves to 09:00
            // the same day, 09:00 stays, and 15:00 plus 7 ms is kept to the millisecond.
            assertEquals(day + 33 * hour,
                    PropellerSDKUtil.normalizeLocalNotificationTime(day + 23 * hour + hour / 2));
            assertEquals(day + 33 * hour, PropellerSDKUtil.normalizeLocalNotificationTime(day + 22 * hour));
            assertEquals(day + 9 * hour, PropellerSDKUtil.normalizeLocalNotificationTime(day + 3 * hour));
            assertEquals(day + 9 * hour, PropellerSDKUtil.normalizeLocalNotificationTime(day + 9 * hour));
            assertEquals(day + 15 * hour + 7, PropellerSDKUtil.normalizeLocalNotificationTime(day + 15 * hour + 7));
        }
        finally {
            TimeZone.setDefault(timeZone);
        }
    }
}
