/*
 * Makes a text layer into a template entry, with an optional path string on top of the copied text
 * settings. Equality and hash code use only the template id and unique id, so the path does not
 * affect whether two entries match.
 */
package com.ixlevia.cameraplus.data;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.UUID;

public class TextCookieExt extends TextCookie implements TemplateCookie {
    private String path;

    public TextCookieExt(TextCookie cookie) {
        super(cookie);
        // Copying the unique id lets a template made from a text layer compare equal to others
        // made from the same layer.
        setUniqueId(cookie.getUniqueId());
    }

    /**
     * Leaves every field at its default, including a null path and whatever unique id the
     * superclass gives.
     */
    public TextCookieExt() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        TextCookieExt that = (TextCookieExt) o;

        if (getTemplateId() != that.getTemplateId())
            return false;

        UUID uniqueId = getUniqueId();
        if (uniqueId != null ? !uniqueId.equals(that.getUniqueId()) : that.getUniqueId() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Same fields as equals; a null unique id with template id 3 gives a hash of 3.
        return 31 * (getUniqueId() != null ? getUniqueId().hashCode() : 0) + getTemplateId();
    }

    @Override
    public Type getType() {
        return Type.TEXT;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
