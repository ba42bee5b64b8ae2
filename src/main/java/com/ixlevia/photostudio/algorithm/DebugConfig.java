/*
 * Holds a debug flag read once from ServiceLocator when the class loads. Later changes to the
 * debug mode are not seen.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.app.ServiceLocator;

/**
 * The debug flag of the image routines: the same value as EffectConstants.enabled, fixed once at
 * class load from the debug mode.
 */
public class DebugConfig {
    public static final boolean enabled = ServiceLocator.isDebugMode();
}
