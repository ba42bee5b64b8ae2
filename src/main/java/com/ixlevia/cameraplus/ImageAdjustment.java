/*
 * Base class for image effects. Each effect keeps six integer settings (amount, radius, threshold,
 * gamma, saturation, exposure), mirrored in a static cache keyed by effect id, so a new instance
 * for an id already seen takes the cached values instead of the ones passed in. Each setter writes
 * the field and the matching cache slot, then calls the subclass's apply. process is left to
 * subclasses. The cache is a plain HashMap shared by all instances.
 */
package com.ixlevia.cameraplus;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixlevia.cameraplus.utils.NDKBridge;

import java.util.Arrays;
import java.util.HashMap;

public abstract class ImageAdjustment {
    protected int effectId;
    protected int amount;
    protected int radius;
    protected int threshold;
    protected int gamma;
    protected int saturation;
    protected int exposure;
    protected Context context;
    protected NDKBridge nativeBridge;
    protected Bitmap bitmap;
    protected int width;
    protected int height;
    protected int[] values;
    private int mode;

    /**
     * Slot order 0 to 5 is amount, radius, threshold, gamma, saturation, exposure; loadParams and
     * every setter rely on it.
     */
    private final static HashMap<Integer, int[]> paramsCache = new HashMap<Integer, int[]>();

    public ImageAdjustment(int effectId, int[] values, Bitmap src,
            Context context, int mode) {
        bitmap = src;
        this.effectId = effectId;
        this.context = context;
        // A non-null array must hold at least six entries, or this throws
        // ArrayIndexOutOfBoundsException.
        if (values != null) {
            amount = values[0];
            radius = values[1];
            threshold = values[2];
            gamma = values[3];
            saturation = values[4];
            exposure = values[5];
        } else {
            amount = radius = threshold = gamma = saturation = exposure = 0;
        }
        this.mode = mode;
        if (src != null) {
            width = src.getWidth();
            height = src.getHeight();
        }
        nativeBridge = new NDKBridge();
        // save values
        if (!paramsCache.containsKey(effectId)) {
            values = new int[6];
            values[0] = amount;
            values[1] = radius;
            values[2] = threshold;
            values[3] = gamma;
            values[4] = saturation;
            values[5] = exposure;
            paramsCache.put(effectId, values);
        } else {
            loadParams(paramsCache.get(effectId));
        }
    }

    public void increaseAmount(int step) {
        // Amount is capped at 50 and moves five units per step: from 45 with step 2 it reaches 55,
        // which is then clamped to 50.
        if (amount >= 50) {
            return;
        }
        amount += 5 * step;
        if (amount > 50) {
            amount = 50;
        }

        // Requires a cache entry for effectId; the constructor always creates one, and storeParams
        // or setParams may replace it.
        paramsCache.get(effectId)[0] = amount;
        apply();
    }

    public void decreaseAmount(int step) {
        // At or below -50 the call returns without touching the cache or calling apply.
        if (amount <= -50) {
            return;
        }
        amount -= 5 * -step;
        if (amount < -50) {
            amount = -50;
        }
        paramsCache.get(effectId)[0] = amount;
        apply();
    }

    public void setAmount(int amount) {
        this.amount = amount;
        paramsCache.get(effectId)[0] = this.amount;
        apply();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        paramsCache.get(effectId)[1] = this.radius;
        apply();
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
        paramsCache.get(effectId)[2] = this.threshold;
        apply();
    }

    public void setGamma(int gamma) {
        this.gamma = gamma;
        paramsCache.get(effectId)[3] = this.gamma;
        apply();
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        paramsCache.get(effectId)[4] = this.saturation;
        apply();
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
        paramsCache.get(effectId)[5] = this.exposure;
        apply();
    }

    public int getAmount() {
        return amount;
    }

    public int getMode() {
        return mode;
    }

    public void reset() {
        // Zeroes the cached array in place, then setParams copies it into a new cache entry and
        // reapplies.
        int[] values = paramsCache.get(effectId);
        if (values != null) {
            Arrays.fill(values, 0);
            setParams(values);
        }
    }

    /**
     * Returns the cached array itself, so changes to it are seen by the next constructor for this
     * effect.
     */
    public int[] getParams() {
        return paramsCache.get(effectId);
    }

    public int getEffectId() {
        return effectId;
    }

    protected abstract void apply();

    public abstract void process();

    private void loadParams(int[] oldParams) {
        amount = oldParams[0];
        radius = oldParams[1];
        threshold = oldParams[2];
        gamma = oldParams[3];
        saturation = oldParams[4];
        exposure = oldParams[5];
    }

    /**
     * Store a params values.
     *
     * @param effectId the effect id
     * @param values   the values
     */
    public static void storeParams(int effectId, int[] values) {
        // A null array becomes six zeros; a non-null one is stored as given, not copied, and is
        // not checked for length.
        if (values == null) {
            values = new int[6];
        }

        paramsCache.put(effectId, values);
    }

    /**
     * Sets the params.
     *
     * @param values the new params
     */
    public void setParams(int[] values) {
        if (values == null) {
            values = new int[6];
        }
        loadParams(values);
        // Copying keeps the caller's array apart from the cache, so later setters do not write
        // into it.
        int[] params = new int[values.length];
        System.arraycopy(values, 0, params, 0, values.length);
        paramsCache.put(effectId, params);
        apply();
    }
}
