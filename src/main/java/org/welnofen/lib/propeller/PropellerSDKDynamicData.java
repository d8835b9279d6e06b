package org.welnofen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data the servers can change at run time.  Each piece is stored by the {@link WelnofenAPI}
 * as a JSON string holding its data type and value; a piece that is absent, unreadable or of
 * another type than its default gives the default.
 */
public enum PropellerSDKDynamicData {

    /**
     * The online SDK server URL.
     */
    ONLINE_SDK_URL("onlineSdkUrl", String.class, null),

    /**
     * The Welnofen API server URL.
     */
    WELNOFEN_API_URL("welnofenApiUrl", String.class, null),

    /**
     * The tournament API server URL.
     */
    TOURNAMENT_API_URL("tournamentApiUrl", String.class, null),

    /**
     * The challenge API server URL.
     */
    CHALLENGE_API_URL("challengeApiUrl", String.class, null),

    /**
     * The CDN API server URL.
     */
    CDN_API_URL("cdnApiUrl", String.class, null),

    /**
     * The cooldown of the tournament info sync, in seconds.
     */
    COOLDOWN_SYNC_TOURNAMENT_INFO("cooldownSyncTournamentInfo", Long.class, 600L),

    /**
     * The cooldown of the dynamic data request, in seconds.
     */
    COOLDOWN_REQUEST_DYNAMIC_DATA("cooldownRequestDynamicData", Long.class, 86400L),

    /**
     * The cooldown of the challenge counts sync, in seconds.
     */
    COOLDOWN_SYNC_CHALLENGE_COUNTS("cooldownSyncChallengeCounts", Long.class, 60L),

    /**
     * The sample factor of the "App run" analytics: one device in this many sends it.
     */
    ANALYTICS_SAMPLE_FACTOR_APP_RUN("analyticsSampleFactorAppRun", Long.class, 1L),

    /**
     * The sample factor of the launch analytics: one device in this many sends them.
     */
    ANALYTICS_SAMPLE_FACTOR_LAUNCH("analyticsSampleFactorLaunch", Long.class, 1L);

    /**
     * The name of the piece the server sends.
     */
    private final String mKey;

    /**
     * The type of the piece's value.
     */
    private final Class<?> mType;

    /**
     * The default value, or {@code null} for the server URLs, whose defaults come from the
     * environment.
     */
    private final Object mDefaultValue;

    /**
     * Constructs the dynamic data.
     *
     * @param key The name of the piece the server sends.
     * @param type The type of the piece's value.
     * @param defaultValue The default value.
     */
    private PropellerSDKDynamicData(String key, Class<?> type, Object defaultValue) {
        mKey = key;
        mType = type;
        mDefaultValue = defaultValue;
    }

    /**
     * Returns the name of the piece the server sends.
     *
     * @return The piece's name.
     */
    public String key() {
        return mKey;
    }

    /**
     * Returns the default value: for the server URLs, the URL of the SDK's environment, or
     * {@code null} while no environment is defined.
     *
     * @return The default value.
     */
    public Object defaultValue() {
        PropellerSDKEnvironment environment = PropellerSDK.getEnvironment();

        if (mDefaultValue != null || environment == null) {
            return mDefaultValue;
        }

        switch (this) {
            case ONLINE_SDK_URL:
                return environment.onlineSdkUrl();
            case WELNOFEN_API_URL:
                return environment.welnofenApiUrl();
            case TOURNAMENT_API_URL:
                return environment.tournamentApiUrl();
            case CHALLENGE_API_URL:
                return environment.challengeApiUrl();
            default:
                return environment.cdnApiUrl();
        }
    }

    /**
     * Returns the stored value of the piece, converted by its data type, or the default value
     * when the piece is absent, unreadable or of another type than the default.
     *
     * @param context The current context.
     * @return The value.
     */
    public Object value(Context context) {
        Bundle data = PropellerSDKStorage.loadDynamicData(context);
        String piece = (data == null) ? null : data.getString(mKey);

        if (piece != null) {
            try {
                JSONObject pieceJSON = new JSONObject(piece);
                Object value = convert(WelnofenAPI.DataType.findByValue(
                        pieceJSON.optString(WelnofenAPI.DataField.DATA_TYPE.value())),
                        pieceJSON.optString(WelnofenAPI.DataField.DATA_VALUE.value()));

                if (mType.isInstance(value)) {
                    return value;
                }
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Dynamic data " + mKey +
                        " is not of the expected type");
            }
            catch (JSONException | NumberFormatException ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex,
                        "Problem reading the dynamic data " + mKey);
            }
        }

        return defaultValue();
    }

    /**
     * Converts the specified value text by its data type.
     *
     * @param type The data type or {@code null} if unknown.
     * @param text The value text.
     * @return The value, or {@code null} for an unknown data type.
     */
    private static Object convert(WelnofenAPI.DataType type, String text) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case INTEGER:
                return Long.valueOf(text);
            case DECIMAL:
                return Double.valueOf(text);
            case BOOLEAN:
                return Boolean.valueOf(text);
            default:
                return text;
        }
    }
}
