/*
 * Stand-in for Tapjoy's placement (ad service). Plain: a requested placement becomes available and ready
 * at once; showing it plays a blank video (show, video start and complete, dismiss callbacks).
 */
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentReady = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Both callbacks run before this returns, while Tapjoy delivers them later, asynchronously.
     */
    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent " + name);
        contentReady = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        Log.i(Tapjoy.TAG, "showContent " + name);
        contentReady = false;
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
            videoListener.onVideoComplete(this);
        }
        listener.onContentDismiss(this);
    }
}
