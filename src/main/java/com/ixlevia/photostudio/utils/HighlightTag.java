/*
 * Holds one highlight record: container, guard and target view ids, a group, the marker's
 * generated view id, and a pending flag that dismiss clears only once and then persists as false
 * under prefKey.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.ServiceLocator;

public class HighlightTag {
    private String prefKey;
    private int highlightId;
    protected boolean flagged;
    private int groupId;

    private int containerId;
    private int guardId;
    private int targetId;

    private boolean pending;

    public int getHighlightId() {
        return highlightId;
    }

    public void setHighlightId(int highlightId) {
        this.highlightId = highlightId;
    }

    int getContainerId() {
        return containerId;
    }

    int getGuardId() {
        return guardId;
    }

    int getTargetId() {
        return targetId;
    }

    boolean isPending() {
        return pending;
    }

    public int getGroupId() {
        return groupId;
    }

    void dismiss() {
        if (pending) {
            pending = false;

            ServiceLocator.getResourceLoader().putBoolean(prefKey, false);
        }
    }

    boolean isFlagged() {
        return flagged;
    }

    /**
     * prefKey, highlightId and groupId are ignored. pending is compared, so once a record is
     * dismissed it no longer equals an undismissed copy, and its hashCode changes too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HighlightTag that = (HighlightTag) o;

        if (containerId != that.containerId) return false;
        if (guardId != that.guardId) return false;
        if (targetId != that.targetId) return false;
        if (flagged != that.flagged) return false;
        return pending == that.pending;

    }

    @Override
    public int hashCode() {
        int result = containerId;
        result = 31 * result + guardId;
        result = 31 * result + targetId;
        result = 31 * result + (flagged ? 1 : 0);
        result = 31 * result + (pending ? 1 : 0);
        return result;
    }
}
