/* Stand-in for Tapjoy's purchase or reward request from an ad (ad service): the interface only. */
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
