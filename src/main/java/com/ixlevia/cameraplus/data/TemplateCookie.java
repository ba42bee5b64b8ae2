/*
 * Common view of saved sticker and text templates: template id, unique id, last-used time and
 * which of the two kinds it is.
 */
package com.ixlevia.cameraplus.data;

import java.util.UUID;

public interface TemplateCookie {
    void setLastUsed(long date);

    long getLastUsed();

    int getTemplateId();

    UUID getUniqueId();

    Type getType();

    enum Type {
        STICKER, TEXT
    }
}
