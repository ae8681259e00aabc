/* Stand-in for Tapjoy's request error (ad service): its message only. */
package com.tapjoy;

public class TJError {
    public String message;
}
