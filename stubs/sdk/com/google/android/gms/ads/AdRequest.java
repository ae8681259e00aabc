/*
 * Stand-in for Google's ad request (ad service; no registry here serves it). Plain: the builder keeps the
 * network extras it is handed and logs them with android.util.Log.
 */
package com.google.android.gms.ads;

import android.os.Bundle;
import android.util.Log;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            Log.i("AdRequest", "addNetworkExtrasBundle " + adapterClass.getSimpleName() + " " + networkExtras);
            return this;
        }

        /**
         * The extras are only logged; the built request holds none of them.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
