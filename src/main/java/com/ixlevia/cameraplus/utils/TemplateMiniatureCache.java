/*
 * Keeps one TemplateMiniature per template id and fills it by observing TemplateCookieStore. Each
 * time the store reports a new id, a fresh miniature built from the cookie's template id replaces
 * any old one. The thumbnail loader's cached bitmap for that id is also dropped, so the next
 * showThumbnail call draws it again.
 */
package com.ixlevia.cameraplus.utils;

import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TemplateMiniature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public final class TemplateMiniatureCache implements Observer {
    private static final TemplateMiniatureCache instance = new TemplateMiniatureCache();

    private Map<UUID, TemplateMiniature> miniatures;

    private TemplateMiniatureCache() {
        miniatures = new LinkedHashMap<>();
    }

    public static TemplateMiniatureCache getInstance() {
        return instance;
    }

    private void putMiniature(UUID templateId, TemplateMiniature miniature) {
        miniatures.put(templateId, miniature);
    }

    public void removeMiniature(UUID templateId) {
        miniatures.remove(templateId);
    }

    public TemplateMiniature getMiniature(UUID templateId) {
        return miniatures.get(templateId);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any data that is not a TemplateCookie is ignored.
        if (data instanceof TemplateCookie) {
            TemplateCookie cookie = (TemplateCookie) data;
            UUID id = cookie.getUniqueId();

            // update miniature cache
            putMiniature(id, new TemplateMiniature(cookie.getTemplateId()));

            // clear cached bitmap
            TemplateThumbnailLoader.getInstance().removeBitmap(id);
        }
    }
}
