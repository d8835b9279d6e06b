/*
 * Shows the online SDK page in a PropellerSDKWebView and turns the page's navigations to the
 * propellersdk scheme into calls on the PropellerSDK singleton, or into the activity's result. Its
 * settings come from intent extras whose keys start with the application's package name, and the
 * result goes back under a key with the same prefix. The activity registers itself with
 * PropellerSDK when created and clears that reference when destroyed, so the SDK can reach the
 * open screen through the social completion methods. Each lifecycle step is forwarded only while a
 * PropellerSDK instance exists.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK screen.  It shows the online SDK page, started by {@link PropellerSDK} with the page's
 * URL, the launch parameters, the orientation and the volume stream.  The page speaks to it by
 * navigating to {@code propellersdk://COMMAND?QUERY}; its result goes back to the game as a
 * {@link PropellerSDKResult}.  Each lifecycle step is handed on to the {@link PropellerSDK}.
 */
public class PropellerSDKActivity extends Activity {

    /**
     * The scheme of the page's commands.
     */
    private static final String COMMAND_SCHEME = "propellersdk";

    /**
     * The {@link PropellerSDKWebView} showing the online SDK page.
     */
    private PropellerSDKWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so that SDK calls made while the page loads can already reach this
        // screen.
        PropellerSDK.setPropellerSDKActivity(this);

        String prefix = getApplicationContext().getPackageName();
        Intent intent = getIntent();
        PropellerSDKOrientation orientation = PropellerSDKOrientation.findByValue(
                intent.getStringExtra(prefix + ".intent_extra_psdk_orientation"));
        Uri url = intent.getParcelableExtra(prefix + ".intent_extra_psdk_url");
        Bundle params = intent.getBundleExtra(prefix + ".intent_extra_psdk_params");
        Uri.Builder pageUrl = url.buildUpon();

        // A missing or unknown orientation word falls back to CURRENT_AUTO instead of leaving the
        // orientation unset.
        setRequestedOrientation((orientation == null ? PropellerSDKOrientation.CURRENT_AUTO :
                orientation).screenOrientation());
        setVolumeControlStream(intent.getIntExtra(prefix + ".intent_extra_psdk_volume_control_stream",
                AudioManager.USE_DEFAULT_STREAM_TYPE));

        // Each launch parameter becomes a query parameter of the page URL, passed through
        // String.valueOf, so a null value is sent as the text null; for example, tournamentID=t1
        // turns page into page?tournamentID=t1.
        if (params != null) {
            for (String key : params.keySet()) {
                pageUrl.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
        }

        mWebView = new PropellerSDKWebView(this);
        mWebView.enableMultiTouch(false);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Returning false lets the WebView load ordinary links itself; only propellersdk
                // URLs are taken over and kept from loading.
                if (!COMMAND_SCHEME.equals(uri.getScheme())) {
                    return false;
                }
                handleCommand(uri);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Any load error ends the screen with a FAILED result that carries the WebView's
                // error description as its message.
                finishWithResult(PropellerSDKResult.State.FAILED, description, null);
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(pageUrl.build().toString());

        // The SDK hears about creation only after the page has started loading.
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnCreate(this, savedInstanceState);
        }
    }

    /**
     * Handles a command of the page.
     *
     * @param uri The command's URI: {@code propellersdk://COMMAND?QUERY}.
     */
    private void handleCommand(Uri uri) {
        String command = uri.getHost();
        PropellerSDK instance = PropellerSDK.instance();

        // A result is handled even without an SDK instance, because it only finishes the activity
        // and needs nothing from the SDK.
        if ("result".equals(command)) {
            Bundle data = new Bundle();
            String action = uri.getQueryParameter("action");

            // Every query parameter is copied as a string, and the action is then stored again
            // under the SDK_ACTION parameter's key.
            for (String name : uri.getQueryParameterNames()) {
                data.putString(name, uri.getQueryParameter(name));
            }
            data.putString(PropellerSDKParam.SDK_ACTION.value(), action);
            // Only the action word failed gives a FAILED state; any other action, or none, gives
            // SUCCESS. For example, result?action=respond&tournamentID=T&matchID=match-1 succeeds
            // with those three strings, the action under the SDK_ACTION key, and a null message.
            finishWithResult(PropellerSDKAction.FAILED.value().equals(action) ?
                    PropellerSDKResult.State.FAILED : PropellerSDKResult.State.SUCCESS,
                    uri.getQueryParameter("message"), data);
        }
        else if (instance == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "SDK command without an SDK: " + uri);
        }
        else if ("login".equals(command)) {
            // A missing or unrecognised allowCache value parses as false.
            instance.socialLogin(this, Boolean.parseBoolean(uri.getQueryParameter("allowCache")));
        }
        else if ("invite".equals(command)) {
            instance.socialInvite(this, uri.getQueryParameter("subject"),
                    uri.getQueryParameter("longMessage"), uri.getQueryParameter("shortMessage"),
                    uri.getQueryParameter("linkUrl"));
        }
        else if ("share".equals(command)) {
            instance.socialShare(this, uri.getQueryParameter("subject"),
                    uri.getQueryParameter("longMessage"), uri.getQueryParameter("shortMessage"),
                    uri.getQueryParameter("linkUrl"));
        }
        else if ("user".equals(command)) {
            Bundle userDetails = new Bundle();

            // Only parameters named after a known user detail are passed on, and absent ones are
            // left out of the bundle.
            for (PropellerSDKUserDetail userDetail : PropellerSDKUserDetail.values()) {
                String value = uri.getQueryParameter(userDetail.value());

                if (value != null) {
                    userDetails.putString(userDetail.value(), value);
                }
            }
            instance.updateUserDetails(userDetails);
        }
        else if ("challengecount".equals(command)) {
            // Integer.parseInt throws NumberFormatException for a missing count as well as for a
            // non-numeric one, so both cases are logged and the count is left unchanged.
            try {
                instance.setChallengeCounts(Integer.parseInt(uri.getQueryParameter("count")));
            }
            catch (NumberFormatException ex) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, ex, "Invalid challenge count");
            }
        }
        else {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unknown SDK command: " + uri);
        }
    }

    /**
     * Finishes with a {@link PropellerSDKResult} for the game.
     *
     * @param state The result state.
     * @param message The result message or {@code null} if none.
     * @param data The result data or {@code null} if none.
     */
    private void finishWithResult(PropellerSDKResult.State state, String message, Bundle data) {
        Intent result = new Intent();

        result.putExtra(getApplicationContext().getPackageName() + ".intent_extra_psdk_result",
                new PropellerSDKResult(state, message, data));
        // The result code is RESULT_OK even for failures; the game reads the real outcome from the
        // PropellerSDKResult's state. The result has to be set before finish() for the caller to
        // receive it.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Tells the page the outcome of the game's social login.
     *
     * @param completed {@code true} if the login completed, {@code false} otherwise.
     * @return The outcome.
     */
    boolean sdkSocialLoginCompleted(boolean completed) {
        // The boolean is written into the JavaScript call as true or false and then returned
        // unchanged, so the caller gets the same outcome the page was told.
        mWebView.loadUrl("javascript:PropellerSDK.socialLoginCompleted(" + completed + ")");
        return completed;
    }

    /**
     * Tells the page the game's social invite completed.
     *
     * @return {@code true}.
     */
    boolean sdkSocialInviteCompleted() {
        // Like the invite and login callbacks, this reaches the page by loading a javascript: URL
        // into the WebView.
        mWebView.loadUrl("javascript:PropellerSDK.socialInviteCompleted()");
        return true;
    }

    /**
     * Tells the page the game's social share completed.
     *
     * @return {@code true}.
     */
    boolean sdkSocialShareCompleted() {
        mWebView.loadUrl("javascript:PropellerSDK.socialShareCompleted()");
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnRestart(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnStart(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnPause(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.cleanUp();
        // The SDK's reference to this screen is cleared before sdkOnDestroy runs, so the SDK no
        // longer treats this activity as its open screen during that callback.
        PropellerSDK.setPropellerSDKActivity(null);
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnDestroy(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mWebView.free();
    }

    @Override
    public void onBackPressed() {
        // super is not called; the screen finishes without a result set here, so Android delivers
        // the default canceled result.
        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnBackPressed(this);
        }
        finish();
    }
}
