/* Stand-in for Google's Tapjoy mediation adapter (ad service): its extras bundle builder only. */
package com.google.ads.mediation.tapjoy;

import android.os.Bundle;

public class TapjoyAdapter {
    public static class TapjoyExtrasBundleBuilder {
        public Bundle build() {
            return new Bundle();
        }
    }
}
