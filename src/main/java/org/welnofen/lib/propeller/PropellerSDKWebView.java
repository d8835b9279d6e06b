/*
 * Wraps a WebView for the SDK: each constructor builds it on the application context and then runs
 * the same setup for focus, scrollbars and web settings. Touch events pass through an optional
 * filter. While multi-touch is disabled, the filter drops events from secondary fingers and
 * cancels the gesture when the first finger lifts. The flag for that filter is shared with
 * enableMultiTouch under one lock. Callers release memory with free() and tear the view down with
 * cleanUp(), which detaches it from its parent before destroying it.
 */
package org.welnofen.lib.propeller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class PropellerSDKWebView extends WebView
{
    private boolean mMultiTouchDisabled;
    /**
     * Set when a multi-finger gesture was cancelled, and cleared on the next ACTION_DOWN of
     * pointer 0; while set, single-pointer events from other pointers are swallowed.
     */
    private boolean mMultiTouchGestureCanceled;
    /**
     * Guards both multi-touch flags so enableMultiTouch and onTouchEvent read and write them
     * consistently.
     */
    private Object  mThreadSyncLock;

//-----------------------------------------------------------------------------

    public PropellerSDKWebView(Context context)
    {
        super(context.getApplicationContext());

        initialize();
    }

//-----------------------------------------------------------------------------

    public PropellerSDKWebView(Context context, AttributeSet attributeSet)
    {
        super(context.getApplicationContext(), attributeSet);

        initialize();
    }

//-----------------------------------------------------------------------------

    public PropellerSDKWebView(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context.getApplicationContext(),
              attributeSet,
              (defaultStyle == 0) ? android.R.attr.webViewStyle : defaultStyle);

        initialize();
    }

//-----------------------------------------------------------------------------

    private void initialize()
    {
        // Must be created before any touch event or enableMultiTouch call, since both synchronize
        // on it and a null lock would throw.
        mThreadSyncLock = new Object();

        setFocusable(true);
        setFocusableInTouchMode(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        initializeWebSettings();
    }

//-----------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebSettings()
    {
        WebSettings webSettings = getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);
        // getContext() is the application context here, so this is the app-wide private "database"
        // directory.
        webSettings.setDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());

        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
    }

//-----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        synchronized (mThreadSyncLock)
        {
            if (mMultiTouchDisabled)
            {
                // True when the pointer behind this event has id 0, the first finger down in the
                // gesture.
                boolean isFirstPointerMotionEvent = motionEvent.getPointerId(motionEvent.getActionIndex()) == 0;

                if (motionEvent.getPointerCount() == 1)
                {
                    if (isFirstPointerMotionEvent)
                    {
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                        {
                            mMultiTouchGestureCanceled = false;
                        }
                    }
                    else
                    {
                        // A finger left over after a cancelled multi-touch gesture has its events
                        // consumed, e.g. finger 0 lifts, finger 1 keeps moving, and those moves
                        // never reach the page.
                        if (mMultiTouchGestureCanceled)
                        {
                            return true;
                        }
                    }
                }
                else
                {
                    // With two or more pointers down, events caused by any pointer other than id 0
                    // are consumed.
                    if (!isFirstPointerMotionEvent)
                    {
                        return true;
                    }

                    // When finger 0 lifts while others stay down, the event is rewritten to a
                    // cancel so the page ends the gesture; the remaining fingers' later events are
                    // then dropped by the single-pointer branch.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
                    {
                        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                        mMultiTouchGestureCanceled = true;
                    }
                }
            }
        }

        // Uses the unmasked action, so pointer-indexed actions match neither case, and a rewritten
        // cancel goes straight to the default handling.
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Focus is requested only on a single-finger down, and only when the view lacks
                // it.
                if (!hasFocus() && (motionEvent.getPointerCount() == 1))
                {
                    requestFocus();
                }

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // On API level 10 only, move events are consumed here and never reach the
                // WebView's own handling.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1)
                {
                    return true;
                }

                break;
            }
        }

        return super.onTouchEvent(motionEvent);
    }

//-----------------------------------------------------------------------------

    public void enableMultiTouch(boolean enable)
    {
        synchronized (mThreadSyncLock)
        {
            mMultiTouchDisabled = !enable;
        }
    }

//-----------------------------------------------------------------------------

    public void free()
    {
        // Clears the cache including disk files, then asks the WebView to release memory; unlike
        // cleanUp it does not destroy the view.
        clearCache(true);
        freeMemory();
    }

//-----------------------------------------------------------------------------

    public void cleanUp()
    {
        stopLoading();

        // Detaching before destroy() keeps a destroyed view out of the layout; a view with no
        // parent skips this step.
        ViewGroup viewGroup = (ViewGroup)getParent();

        if (viewGroup != null)
        {
            viewGroup.removeView(this);
        }

        destroy();
    }

//-----------------------------------------------------------------------------

}
