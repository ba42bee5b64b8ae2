/*
 * Stand-in for the Fabric SDK (not served by any registry): with() accepts the kits and does
 * nothing with them. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores its arguments, while the real Fabric.with initializes each kit and returns a Fabric.
     */
    public static void with(Context context, Kit... kits) {
    }
}
