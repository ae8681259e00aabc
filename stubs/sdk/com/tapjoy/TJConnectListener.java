/* Stand-in for Tapjoy's connect callback (ad service): the interface only. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
