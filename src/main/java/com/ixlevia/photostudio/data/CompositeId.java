package com.ixlevia.photostudio.data;

import java.io.Serializable;

/**
 * Pairs an effect id with a long unique id as a serializable value key. Because equals and
 * hashCode both use the two parts, it works as a hash map or set key.
 */
public class CompositeId implements Serializable {
    private static final long serialVersionUID = -4254376578575475160L;

    private int effectId;
    private long uniqueId;

    public CompositeId(int effectId, long uniqueId) {
        this.effectId = effectId;
        this.uniqueId = uniqueId;
    }

    public int getEffectId() {
        return effectId;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CompositeId that = (CompositeId) o;

        return getEffectId() == that.getEffectId() && getUniqueId() == that.getUniqueId();
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the long together. For example, effectId 2 and
        // uniqueId 1 give 2 * 31 + 1 = 63.
        return getEffectId() * 31 + (int) (getUniqueId() ^ (getUniqueId() >>> 32));
    }
}
