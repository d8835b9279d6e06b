/*
 * Sends the game's requests to backend services over an async HTTP client and turns their JSON
 * answers into Bundle or Map results for callbacks. Each public request method first checks a
 * cooldown or stored user state. It then builds an endpoint from a dynamically configured base URL
 * plus the game ID and hands off to requestOnUiThread, which posts request onto the activity's UI
 * thread. request adds auth fields when a user ID and token are given, parses the response, and
 * routes it to onCompleted, onError, onFailed or onNonRecoverableError on the RequestCallback. An
 * INVALID_TOKEN error triggers a one-time token renewal that stores the new token in user-detail
 * preferences and replays the request. The single instance holds the game ID and secret, so init
 * must run before instance() is used.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose two fields are set once in the constructor and read by every
 * request builder.
 */
final class WelnofenAPI {
    /**
     * Game ID placed in every endpoint path and, as the authgame parameter, in each authenticated
     * request.
     */
    private String mGameID;
    /**
     * Game secret sent only with the login and token-renewal requests, never with the
     * authenticated parameters.
     */
    private String mGameSecret;

    private static WelnofenAPI sInstance;

    private WelnofenAPI(String gameID, String gameSecret) {
        mGameID = gameID;
        mGameSecret = gameSecret;
    }

    /**
     * Only the first call creates the instance; later calls are ignored even with different
     * credentials, and the context is not used.
     */
    public static void init(Context context, String gameID, String gameSecret) {
        if(sInstance == null) {
            sInstance = new WelnofenAPI(gameID, gameSecret);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static WelnofenAPI instance() {
        return sInstance;
    }

    /**
     * Writes into the map it is given rather than a copy, so the replay after token renewal reuses
     * this same map.
     */
    private void addAuthentication(ParameterMap params, String userID, String userToken) {
        params.add(Param.AUTH_USER.value(), userID);
        params.add(Param.AUTH_TOKEN.value(), userToken);
        params.add(Param.AUTH_GAME_ID.value(), mGameID);
    }

    /**
     * With fallback true the base comes from the CDN setting's default value instead of the
     * configured one; either way a base B and game g give B/games/g/dynamic_information.
     */
    private String getDynamicDataUrl(Context context, boolean fallback) {
        String cdnAPIURL = fallback ?
                (String) PropellerSDKDynamicData.CDN_API_URL.defaultValue() :
                (String) PropellerSDKDynamicData.CDN_API_URL.value(context);

        return cdnAPIURL +
               "/games/" +  mGameID +
               "/dynamic_information";
    }

    /**
     * Passes a null user ID and token, so request adds no auth fields, while token renewal stays
     * enabled.
     */
    private void requestOnUiThread(Activity activity, RequestMethod method,
                                   String url, ParameterMap params,
                                   RequestCallback callback) {

        requestOnUiThread(activity, method, url, params, callback, null, null, true);
    }

    /**
     * Retries and fallbacks also go through here, so the activity must stay non-null for the whole
     * exchange. With renewToken false, an invalid-token answer goes to the callback's onError
     * instead of renewing the token.
     */
    private void requestOnUiThread(final Activity activity, final RequestMethod method,
                                   final String url, final ParameterMap params,
                                   final RequestCallback callback, final String userID,
                                   final String userToken, final boolean renewToken) {

        // Posting here makes request, and the client call it starts, begin on the UI thread rather
        // than on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request(activity, method, url, params, callback, userID, userToken, renewToken);
            }
        });
    }

    /**
     * Sends one request and maps its outcome onto the callback. Transport exceptions go to
     * onNonRecoverableError. A non-200 status, an empty body, unparseable JSON, or a false success
     * flag without an error code go to onFailed. A false flag with an error code goes to onError
     * or, for INVALID_TOKEN with renewal on, to token renewal. Anything else goes to onCompleted.
     */
    private void request(final Activity activity, final RequestMethod method, String url,
                         ParameterMap params, final RequestCallback callback,
                         final String userID, final String userToken,
                         final boolean renewToken) {

        // Auth fields are added only when both ID and token are non-empty, so the login and
        // renewal calls, which pass null, go out without them.
        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(userToken)) {
            addAuthentication(params, userID, userToken);
        }

        // The full URL is split into a base, used to obtain the client, and a path that each
        // client call takes.
        Uri uri = Uri.parse(url);
        String baseURL = PropellerSDKUtil.getBaseUrl(uri);
        String path = PropellerSDKUtil.getUrlPath(uri);
        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseURL);

        AsyncCallback asyncCallback = new AsyncCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onNonRecoverableError(e);
            }

            @Override
            public void onComplete(HttpResponse httpResponse) {
                // Only a 200 is parsed; every other status, other 2xx codes included, goes
                // straight to onFailed with the raw response.
                if(httpResponse.getStatus() == 200) {
                    String responseText = httpResponse.getBodyAsString();
                    if(!TextUtils.isEmpty(responseText)) {
                        JSONObject jsonResult = null;
                        Map<String, Object> result = null;
                        Bundle resultBundle = null;
                        try {
                            jsonResult = new JSONObject(responseText);
                            // The callback's flag fixes the shape up front, so only one of
                            // resultBundle and result is filled, and every later branch reads that
                            // same one.
                            if (callback.isBundleCompatible()) {
                                resultBundle = JSONHelper.toBundle(jsonResult);
                            } else {
                                result = JSONHelper.toMap(jsonResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailed(httpResponse);
                            return;
                        }

                        if (callback.isBundleCompatible() ? resultBundle != null : result != null) {
                            // In the Bundle form a missing success field reads as false; in the
                            // Map form the value is cast to Boolean and unboxed.
                            boolean success = callback.isBundleCompatible() ?
                                resultBundle.getBoolean(DataField.SUCCESS.value()) :
                                (Boolean) result.get(DataField.SUCCESS.value());
                            if(!success) {
                                String errorCode = callback.isBundleCompatible() ?
                                    resultBundle.getString(DataField.ERROR_CODE.value()) :
                                    (String) result.get(DataField.ERROR_CODE.value());
                                // The error code separates a server-reported error, which reaches
                                // onError with the parsed body, from a malformed answer, which
                                // reaches onFailed.
                                if(!TextUtils.isEmpty(errorCode)) {
                                    // An expired token is not reported to the caller. The token is
                                    // renewed once and the same request is sent again, and the
                                    // caller only sees the retried result.
                                    if(renewToken && errorCode.equals("INVALID_TOKEN")) {
                                        requestTokenRenewal(activity, method, url,
                                                            params, callback,
                                                            userID, userToken);
                                    } else {
                                        if (callback.isBundleCompatible()) {
                                            callback.onError(resultBundle);
                                        } else {
                                            callback.onError(result);
                                        }
                                    }
                                } else {
                                    callback.onFailed(httpResponse);
                                }
                            } else {
                                if (callback.isBundleCompatible()) {
                                    callback.onCompleted(resultBundle);
                                } else {
                                    callback.onCompleted(result);
                                }
                            }
                        } else {
                            callback.onFailed(httpResponse);
                        }
                    } else {
                        callback.onFailed(httpResponse);
                    }
                } else {
                    callback.onFailed(httpResponse);
                }
            }
        };

        // The verb picks the client call; each one takes the same path, parameters and
        // asynchronous callback.
        switch(method) {
            case GET:
                httpClient.get(path, params, asyncCallback);
                break;

            case POST:
                httpClient.post(path, params, asyncCallback);
                break;

            case DELETE:
                httpClient.delete(path, params, asyncCallback);
                break;
        }
    }

    /**
     * Asks the server for a new token in exchange for the old one. On success it stores the token
     * and repeats the original request with it once, without a further renewal. Renewal errors
     * and failures go to the original callback. onNonRecoverableError is not overridden, so a
     * transport exception here is only logged and never reaches the original callback.
     */
    private void requestTokenRenewal(final Activity activity, final RequestMethod requestMethod,
                                     final String url, final ParameterMap params,
                                     final RequestCallback callback, final String userID,
                                     final String userToken) {

        // Built with false so request delivers Map results, which is why only the Map overloads of
        // onCompleted and onError are overridden.
        RequestCallback tokenCallback = new RequestCallback(false) {
            @SuppressWarnings("unchecked")
            @Override
            public void onCompleted(Map<String, Object> result) {
                // The token sits under result, so a body like {success:true, result:{token:T}}
                // yields T.
                result = (Map<String, Object>) result.get(DataField.RESULT.value());
                String newToken = (String) result.get(DataField.TOKEN.value());
                SharedPreferences prefs =
                    PropellerSDKStorage.getUserDetailsSharedPreferences(activity);
                // Without user-detail preferences the new token is neither stored nor used, and
                // the original request is dropped with no callback.
                if(prefs != null) {
                    // commit writes synchronously, so the stored token is in place before the
                    // replay is queued.
                    prefs.edit()
                         .putString(PropellerSDKUserDetail.TOKEN.value(), newToken)
                         .commit();
                    // Passing false stops a second INVALID_TOKEN from renewing again; that answer
                    // reaches the original callback's onError instead.
                    requestOnUiThread(activity, requestMethod, url, params, callback,
                                      userID, newToken, false);
                }
            }

            @Override
            public void onError(Map<String, Object> result) {
                // The original callback gets the Map form here even if it was built for Bundles,
                // because the renewal callback parses as a Map.
                callback.onError(result);
            }

            @Override
            public void onFailed(HttpResponse httpResponse) {
                callback.onFailed(httpResponse);
            }
        };

        // Renewal posts to the API base plus /games/ with no game ID in the path; the game ID and
        // secret travel as parameters with the player ID and old token.
        String apiURL = (String) PropellerSDKDynamicData.WELNOFEN_API_URL
                                                        .value(activity);
        String endPoint = apiURL + "/games/";
        ParameterMap postParams = new ParameterMap();
        postParams.add(Param.PID.value(), userID);
        postParams.add(Param.GAME_ID.value(), mGameID);
        postParams.add(Param.GAME_SECRET.value(), mGameSecret);
        postParams.add(Param.OLD_TOKEN.value(), userToken);

        // No user ID or token is passed here, so no auth fields are added to the renewal request
        // itself, and an invalid-token answer to it is not renewed in turn.
        requestOnUiThread(activity, RequestMethod.POST, endPoint,
                          postParams, tokenCallback, null, null, false);
    }

    /**
     * Posts the player's ID with the tournament group IDs and filter as JSON strings,
     * authenticated with the stored ID and token. Returns false while the cooldown runs, when user
     * details are missing or incomplete, or when the user type is harvest. Returns true once the
     * request is queued.
     */
    public boolean requestChallengeCounts(final Activity activity, List<String> tournamentGIDList,
                                          Map<String, Object> filter, RequestCallback callback) {
        if (!shouldRequestChallengeCounts()) {
            return false;
        }

        // The cooldown starts before the user checks, so a call that returns false for missing
        // details still holds off the next one until it ends. The configured value is multiplied
        // by 1000, so 30 becomes 30000 passed to start.
        PropellerSDKCooldownManager cm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cdDynamicData =
                PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
        cm.start(activity, cdDynamicData.key(),
                 (Long) cdDynamicData.value(activity) * 1000L);

        SharedPreferences prefs = PropellerSDKStorage.getUserDetailsSharedPreferences(activity);
        if (prefs == null) {
            return false;
        }

        String userID = prefs.getString(PropellerSDKUserDetail.ID.value(), null);
        String userToken = prefs.getString(PropellerSDKUserDetail.TOKEN.value(), null);
        String userType = prefs.getString(PropellerSDKUserDetail.TYPE.value(), null);
        if (userID == null || userToken == null || userType == null) {
            return false;
        }

        // Users of type harvest get no challenge-count request.
        if (userType.equals("harvest")) {
            return false;
        }

        String apiURL = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(activity);
        String endPoint = apiURL + "/games/" + mGameID + "/groups/count/";
        ParameterMap postParams = new ParameterMap();
        postParams.add(Param.PID.value(), userID);

        // A list such as [a, b] is sent as the string ["a","b"], and the filter map becomes a JSON
        // object string the same way.
        JSONArray jsonTournamentGIDList = new JSONArray(tournamentGIDList);
        postParams.add(Param.GLIST.value(), jsonTournamentGIDList.toString());

        JSONObject jsonFilter = new JSONObject(filter);
        postParams.add(Param.FILTER.value(), jsonFilter.toString());

        requestOnUiThread(activity, RequestMethod.POST, endPoint,
                          postParams, callback, userID, userToken, true);

        return true;
    }

    /**
     * Fetches the game's dynamic configuration, sending the stored checksum with it. If the
     * primary CDN request fails in any way, it is sent once more to the default CDN URL with the
     * same parameters. The fallback overrides only success, so its failures are just logged by the
     * base callback. Both successes pass through handleDynamicData. Returns false when no fetch is
     * due or dynamic-data preferences are missing.
     */
    public boolean requestDynamicData(final Activity activity) {
        if (!shouldRequestDynamicData(activity)) {
            return false;
        }

        PropellerSDKCooldownManager cm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cdDynamicData =
                PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
        String cdKey = cdDynamicData.key();
        // The end date is written through storeCooldownData right after start; both happen before
        // the preferences check below, so they apply even when this call returns false.
        cm.start(activity, cdDynamicData.key(), (Long) cdDynamicData.value(activity) * 1000L);

        //persist the cooldown end date
        PropellerSDKStorage.storeCooldownData(activity, cdKey, cm.getEndDate(cdKey));

        final String url = getDynamicDataUrl(activity, false);

        SharedPreferences prefs =
            PropellerSDKStorage.getDynamicDataSharedPreferences(activity);
        if (prefs == null ) {
            return false;
        }

        // The checksum captured here is also what handleDynamicData compares the response against.
        final String checksum =
            prefs.getString(DataField.CHECKSUM.value(), null);


        ParameterMap params = new ParameterMap();

        // With no stored checksum the request carries no checksum parameter.
        if (!TextUtils.isEmpty(checksum)) {
            params.add(DataField.CHECKSUM.value(), checksum);
        }

        final RequestCallback fallbackCallback = new RequestCallback(true) {
            @Override
            public void onCompleted(Bundle result) {
                super.onCompleted(result);
                handleDynamicData(activity, result, checksum);
            }
        };

        RequestCallback callback = new RequestCallback(true) {
            @Override
            public void onCompleted(Bundle result) {
                super.onCompleted(result);
                handleDynamicData(activity, result, checksum);
            }

            @Override
            public void onError(Bundle result) {
                requestFallback();
            }

            @Override
            public void onNonRecoverableError(Exception exception) {
                requestFallback();
            }

            @Override
            public void onFailed(HttpResponse httpResponse) {
                requestFallback();
            }

            // The fallback reuses params and builds its URL from the CDN default value; it has no
            // error overrides of its own, so it is tried only once.
            private void requestFallback() {
                requestOnUiThread(activity, RequestMethod.GET,
                                  getDynamicDataUrl(activity, true),
                                  params, fallbackCallback);
            }
        };

        requestOnUiThread(activity, RequestMethod.GET, url, params, callback);
        return true;
    }

    /**
     * Fetches tournament presence for this game from the CDN base with an unauthenticated GET and
     * no parameters, after starting and persisting its cooldown. Returns false while that cooldown
     * runs.
     */
    public boolean requestTournamentInfo(final Activity activity, RequestCallback callback) {
        if (!shouldRequestTournamentInfo()) {
            return false;
        }

        PropellerSDKCooldownManager cm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cdDynamicData = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
        String cdKey = cdDynamicData.key();
        cm.start(activity, cdKey, (Long) cdDynamicData.value(activity) * 1000L);

        //persist the cooldown end date
        PropellerSDKStorage.storeCooldownData(activity, cdKey, cm.getEndDate(cdKey));

        String apiURL = (String) PropellerSDKDynamicData.CDN_API_URL.value(activity);
        String endPoint = apiURL + "/games/" + mGameID + "/tournaments/presence";

        ParameterMap params = new ParameterMap();

        requestOnUiThread(activity, RequestMethod.GET, endPoint,
                          params, callback);

        return true;
    }

    /**
     * Logs the device in when no user ID or token is stored, posting the game secret, device ID,
     * login details and push info to the login endpoint. The response is applied only if the SDK
     * has not launched in the meantime. Returns false when a user is already stored or a JSON
     * object cannot be built.
     */
    public boolean requestUserInfo(final Activity activity, String deviceID,
                                   final String gcmToken) {
        if (!shouldRequestUserInfo(activity)) {
            return false;
        }

        String apiURL = (String) PropellerSDKDynamicData.WELNOFEN_API_URL.value(activity);
        String endPoint = apiURL + "/games/" + mGameID + "/login";
        ParameterMap params = new ParameterMap();
        params.add(Param.GAME_SECRET.value(), mGameSecret);
        params.add(Param.DEVICE_ID.value(), deviceID);

        // Login details are picked in order: stored social login data, then default credentials,
        // then an anonymous harvest entry with an empty email.
        String loginDetails = PropellerSDKStorage.loadSocialLoginData(activity);
        if (loginDetails == null) {
            loginDetails = PropellerSDKUtil.getDefaultCredentials(activity, false);
        }

        if (loginDetails == null) {
            JSONObject json = new JSONObject();

            try {
                json.put("provider", "harvest");
                json.put("email", "");
                loginDetails = json.toString();

            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                                     "Unable to construct the unknown harvest user");
                return false;
            }


        }

        JSONObject pushInfoJSON = new JSONObject();
        // With no push token the push info is sent as an empty JSON object, {}.
        if (!TextUtils.isEmpty(gcmToken)) {
            try {
                pushInfoJSON.put("pushProvider", "gcms");
                pushInfoJSON.put("pushToken", gcmToken);

            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                                     "Unable to construct the harvest push information");
                return false;
            }


        }

        String pushInfo = pushInfoJSON.toString();

        params.add(Param.LOGIN.value(), loginDetails);
        params.add(Param.PUSH_INFO.value(), pushInfo);

        RequestCallback callback = new RequestCallback(true) {
            @Override
            public void onCompleted(Bundle result) {
                super.onCompleted(result);

                // Once the SDK has launched, the login response is discarded.
                if(PropellerSDK.hasLaunched()) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                                         "SDK active ... user info request result ignored");
                    return;
                }

                if(result == null || result.isEmpty()) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                         "Missing user info request result");
                    return;
                }

                // Shape read here: result holds playerToken and a user bundle with id, userType,
                // analyticsId and countryCode.
                Bundle resultBundle = result.getBundle(DataField.RESULT.value());
                Bundle userBundle = resultBundle.getBundle(DataField.USER.value());

                String userID = userBundle.getString(DataField.ID.value());
                String userType = userBundle.getString(DataField.USER_TYPE.value());
                String userToken = resultBundle.getString(DataField.PLAYER_TOKEN.value());
                String analyticsID = userBundle.getString(DataField.ANALYTICS_ID.value());
                String countryCode = userBundle.getString(DataField.COUNTRY_CODE.value());

                // Country code is optional; the other four must all be non-empty or nothing is
                // saved.
                if(TextUtils.isEmpty(userID)
                        || TextUtils.isEmpty(userToken)
                        || TextUtils.isEmpty(userType)
                        || TextUtils.isEmpty(analyticsID)) {

                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                         "Missing user info field");
                    return;
                }

                Bundle info = new Bundle();
                info.putString(PropellerSDKUserDetail.ID.value(), userID);
                info.putString(PropellerSDKUserDetail.TOKEN.value(), userToken);
                info.putString(PropellerSDKUserDetail.TYPE.value(), userType);
                info.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(),
                               analyticsID);
                // A country code of unknown is treated like a missing one and not stored.
                if(!TextUtils.isEmpty(countryCode) && !countryCode.equals("unknown")) {
                    info.putString(PropellerSDKUserDetail.COUNTRY.value(), countryCode);
                }
                // The details go to the SDK as one Bundle; a false return means no login was
                // recorded.
                boolean updatedUserDetails = PropellerSDK.instance()
                                                 .updateUserDetails(info);

                if(!updatedUserDetails) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                         "Unable to update user details");
                    return;
                }

                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                                     "Logged in user");
            }
        };

        requestOnUiThread(activity, RequestMethod.POST, endPoint,
                          params, callback);
        return true;
    }

    /**
     * True once the challenge-counts cooldown has ended.
     */
    private boolean shouldRequestChallengeCounts() {
        PropellerSDKCooldownManager cm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cdDynamicData =
                PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
        String cdKey = cdDynamicData.key();
        return cm.hasExpired(cdKey);
    }

    /**
     * A fetch is due whenever preferences are missing or hold no checksum; otherwise only after
     * the dynamic-data cooldown ends.
     */
    private boolean shouldRequestDynamicData(Context context) {
        SharedPreferences prefs =
            PropellerSDKStorage.getDynamicDataSharedPreferences(context);
        if (prefs == null ) {
            return true;
        }

        String checksum = prefs.getString(DataField.CHECKSUM.value(), null);
        if (TextUtils.isEmpty(checksum)) {
            return true;
        }

        PropellerSDKCooldownManager cm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cdDynamicData =
                PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
        String cdKey = cdDynamicData.key();
        return cm.hasExpired(cdKey);
    }

    private boolean shouldRequestTournamentInfo() {
        PropellerSDKCooldownManager cm = PropellerSDKCooldownManager.instance();
        PropellerSDKDynamicData cdDynamicData = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
        String cdKey = cdDynamicData.key();
        return cm.hasExpired(cdKey);
    }

    /**
     * Login is needed whenever preferences are missing or the stored ID or token is empty; the
     * stored user type is not checked here.
     */
    private boolean shouldRequestUserInfo(Context context) {
        SharedPreferences prefs = PropellerSDKStorage.getUserDetailsSharedPreferences(context);
        if (prefs == null) {
            return true;
        }

        String userID = prefs.getString(PropellerSDKUserDetail.ID.value(), null);
        String userToken = prefs.getString(PropellerSDKUserDetail.TOKEN.value(), null);
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userToken)) {
            return true;
        }

        return false;
    }

    /**
     * Replaces stored dynamic data only when the response's checksum differs from the one sent.
     * Each data piece becomes a JSON string of its non-empty string properties, keyed by the piece
     * name: piece p with {x:"1", y:""} is stored as p → {"x":"1"}. Pieces that are empty, or end
     * up empty, are left out, and the new checksum is stored with the set. A missing checksum only
     * logs a warning and stores nothing.
     */
    private void handleDynamicData(Context context, Bundle result, String checksum) {
        Bundle resultBundle = result.getBundle(DataField.RESULT.value());
        String resultChecksum = resultBundle.getString(DataField.CHECKSUM.value());

        if(TextUtils.isEmpty(resultChecksum)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                    "Missing expected checksum value from result");

        }
        else if(!resultChecksum.equals(checksum)) {
            Bundle updatedDynamicData = new Bundle();
            Bundle dataBundle = resultBundle.getBundle(DataField.DATA.value());

            if(dataBundle != null && !dataBundle.isEmpty()) {

                for(String piece : dataBundle.keySet()) {

                    Bundle pieceBundle = dataBundle.getBundle(piece);

                    if(pieceBundle == null || pieceBundle.isEmpty()) {
                        continue;
                    }

                    JSONObject pieceJSON = new JSONObject();

                    for (String property : pieceBundle.keySet()) {
                        // getString yields null for a non-string value, so such properties are
                        // skipped along with empty ones.
                        String value = pieceBundle.getString(property);

                        if (!TextUtils.isEmpty(value)) {

                            try {
                                     pieceJSON.put(property, value);

                            } catch (JSONException e) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                                     e, "Problem parsing dynamic data");

                            }
                        }
                    }

                    if(pieceJSON.length() != 0) {
                        updatedDynamicData.putString(piece,
                                                     pieceJSON.toString());
                    }
                }
            }

            updatedDynamicData.putString(DataField.CHECKSUM.value(), resultChecksum);
            PropellerSDKStorage.storeDynamicData(context, updatedDynamicData);
        }
    }

    /**
     * Type tags for dynamic data values; findByValue maps a tag string back to its constant and
     * returns null for an unknown tag.
     */
    public static enum DataType {
        STRING("string"),
        INTEGER("integer"),
        DECIMAL("decimal"),
        BOOLEAN("boolean"),
        IMAGE("image"),
        VIDEO("video");

        /**
         * Filled once in the static block from all constants, so a lookup needs no scan.
         */
        private static Map<String, DataType> sValueEnumMap =
            new HashMap<String, DataType>();

        static {
            for (DataType dataType : DataType.values()) {
                sValueEnumMap.put(dataType.value(), dataType);
            }
        }

        private String mValue;

        private DataType(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }

        public static DataType findByValue(String value) {
            return sValueEnumMap.get(value);
        }
    }

    /**
     * Field names read from JSON responses and used as stored keys; value() gives the wire name.
     */
    public static enum DataField {
        RESULT("result"),
        DATA("data"),
        DATA_TYPE("dataType"),
        DATA_VALUE("dataValue"),
        CHECKSUM("checksum"),
        SUCCESS("success"),
        ERROR("error"),
        ERROR_CODE("errorcode"),
        TOKEN("token"),
        COUNT("count"),
        COUNTRIES("countries"),
        COUNTRY_CODE("countryCode"),
        NAME("name"),
        CAMPAIGN_NAME("campaignName"),
        SPONSOR_NAME("sponsorName"),
        START_DATE("startDate"),
        END_DATE("endDate"),
        SDK_LOGO("sdkLogo"),
        USER("user"),
        ID("id"),
        USER_TYPE("userType"),
        PLAYER_TOKEN("playerToken"),
        ANALYTICS_ID("analyticsId"),
        NOTIFICATIONS("notifications");

        private String mValue;

        private DataField(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Request parameter names; value() gives the name that is sent.
     */
    private static enum Param {
        PID("pid"),
        GAME_ID("gid"),
        GAME_SECRET("secret"),
        DEVICE_ID("deviceID"),
        LOGIN("login"),
        PUSH_INFO("pushInfo"),
        OLD_TOKEN("oldToken"),
        AUTH_USER("authuser"),
        AUTH_TOKEN("authtoken"),
        AUTH_GAME_ID("authgame"),
        FILTER("filter"),
        GLIST("glist"),
        PAGE("page"),
        SHOW("show"),
        PAGE_SIZE("page_size"),
        SIZE("size"),
        ORIENTATION("orientation");

        private String mValue;

        private Param(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Verb that selects the client call in request.
     */
    private static enum RequestMethod {
        PUT, GET, DELETE, POST
    }

    /**
     * Receives one request's outcome. The constructor flag fixes whether request parses into a
     * Bundle or a Map, and so which overloads of onCompleted and onError it calls. Subclasses
     * override only the ones they need; the rest do nothing or log.
     */
    public static abstract class RequestCallback {
        private boolean mBundleCompatible = false;

        public RequestCallback(boolean bundleCompatible) {
            mBundleCompatible = bundleCompatible;
        }

        public boolean isBundleCompatible() {
            return mBundleCompatible;
        }

        public void onCompleted(Map<String, Object> result) {
            //do nothing
        }

        public void onCompleted(Bundle result) {
            //do nothing
        }

        public void onError(Map<String, Object> result) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                                 "Server responded with an error: " +
                                     result.toString());
        }

        public void onError(Bundle result) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG,
                                 "Server responded with an error: " +
                                     result.toString());
        }

        public void onNonRecoverableError(Exception exception) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, exception,
                                 "Non-recoverable request error");
        }

        public void onFailed(HttpResponse httpResponse) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                 "Server request failed");
        }
    }
}
