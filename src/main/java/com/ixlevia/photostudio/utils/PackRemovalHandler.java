/*
 * Cleans up after a removed pack, choosing the work by the first matching state check in the order
 * 5, 4, then 8. State 5 unloads the pack's textures. State 4 deletes sticker template cookies and
 * their miniatures that use any clipart of the pack, then removes the pack and sets the
 * PACKAGE_REMOVED flag. State 8 adds the pack id to favorites.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.utils.TemplateMiniatureCache;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;

import java.util.Vector;

/*
 *	Обработчик удаления пакетов
 */
public class PackRemovalHandler extends PackContentHandler {
    @Override
    public void removePack(int packId) {
        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 5)) {
            TextureManager.getInstance().unloadPack(packId);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 4)) {
            // The pack's cliparts are read before removePack below, since they are needed to find
            // dependent templates.
            Vector<Clipart> clipartList = ClipartPackManager.getInstance().getPackCliparts(packId);
            // Every sticker cookie is compared with every clipart item id; break stops after the
            // first match so each cookie is deleted once.
            for (TemplateCookie cookie : TemplateCookieStore.getInstance().getAllCookies()) {
                if (cookie.getType() != TemplateCookie.Type.STICKER) {
                    continue;
                }
                StickerCookieExt cookieExt = (StickerCookieExt) cookie;
                // Удаляем шаблоны, использующие стикеры удаляемого пакета
                for (Clipart clipart : clipartList) {
                    if (clipart.getItemId() == cookieExt.getId()) {
                        // The cookie and its miniature are both removed by the same unique id, so
                        // no orphan thumbnail stays.
                        TemplateCookieStore.getInstance().deleteCookie(cookieExt.getUniqueId());
                        TemplateMiniatureCache.getInstance().removeMiniature(cookieExt.getUniqueId());
                        break;
                    }
                }
            }
            ClipartPackManager.getInstance().removePack(packId);

            // The flag is stored only in the sticker-pack branch.
            ServiceLocator.getResourceLoader().putBoolean("PACKAGE_REMOVED", true);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 8)) {
            ServiceLocator.getStartup().addFavorite(packId);
        }
    }
}
