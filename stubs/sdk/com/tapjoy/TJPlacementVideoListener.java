/* Stand-in for Tapjoy's video callbacks (ad service): the interface only. */
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoComplete(TJPlacement placement);

    void onVideoError(TJPlacement placement, String error);
}
