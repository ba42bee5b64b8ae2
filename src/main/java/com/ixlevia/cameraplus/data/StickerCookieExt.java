/*
 * Turns an SVG sticker into a template entry: the sticker's id serves as the template id, the
 * unique id is copied from the source, and a last-used time is kept in this object. Equality and
 * hash code depend only on the id and unique id, so two entries for the same sticker match
 * whatever their last-used times.
 */
package com.ixlevia.cameraplus.data;

import com.ixlevia.photostudio.data.cookies.SvgCookies;

import java.util.UUID;

public class StickerCookieExt extends SvgCookies implements TemplateCookie {
    private long lastUsed;

    public StickerCookieExt(SvgCookies sticker) {
        // The unique id is set again explicitly after the copy constructor, so the new entry
        // compares equal to others built from the same sticker.
        super(sticker);
        setUniqueId(sticker.getUniqueId());
    }

    public void setTemplateId(int templateId) {
        setId(templateId);
    }

    @Override
    public int getTemplateId() {
        return getId();
    }

    @Override
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    @Override
    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public Type getType() {
        return Type.STICKER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Only the exact same class can be equal, so a plain SvgCookies never equals an extension
        // of it.
        if (o == null || getClass() != o.getClass())
            return false;

        StickerCookieExt that = (StickerCookieExt) o;

        if (getId() != that.getId())
            return false;

        UUID uniqueId = getUniqueId();
        if (uniqueId != null ? !uniqueId.equals(that.getUniqueId()) : that.getUniqueId() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; for example a null unique id and id 7 give a hash of
        // 7.
        return 31 * (getUniqueId() != null ? getUniqueId().hashCode() : 0) + getId();
    }
}
