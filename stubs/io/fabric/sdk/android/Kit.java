/*
 * Stand-in for the Fabric SDK (not served by any registry): a kit that Fabric.with accepts.
 * Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
