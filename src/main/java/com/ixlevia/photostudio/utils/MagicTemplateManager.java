/*
 * Keeps the pool of text-style templates that nextTemplate hands out one at a time, and builds
 * cookie lists from it. setSource loads the built-in presets 1 to 29 into templates and
 * activeTemplates. It then appends the templates of each installed pack from the source, records
 * the other packs in lockedPackIds, takes the source's order table and shuffles the active list.
 * nextTemplate walks activeTemplates with currentIndex; when the list is used up it rebuilds
 * through reset and may instead offer a locked pack for purchase. enablePack appends a newly
 * unlocked pack and points currentIndex at its first template. packCache memoizes each pack's
 * list, with pack 0 holding the presets.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.PackDownloadItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.Pack;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class MagicTemplateManager {
    private static final MagicTemplateManager instance = new MagicTemplateManager();
    private int currentIndex;
    private MagicTemplateSource source;
    private Hashtable<Integer, Integer> order;

    private final Vector<TextEditorMagicTemplate> templates = new Vector<TextEditorMagicTemplate>();
    private final Vector<TextEditorMagicTemplate> activeTemplates = new Vector<TextEditorMagicTemplate>();
    private final Vector<Integer> lockedPackIds = new Vector<Integer>();
    
    private Map<Integer, List<TextEditorMagicTemplate>> packCache;

    @SuppressLint("UseSparseArrays")
    private MagicTemplateManager() {
        packCache = new HashMap<Integer, List<TextEditorMagicTemplate>>();
        // This source is used until setSource is called.
        source = new EmptyTemplateProvider();
    }

    public static MagicTemplateManager getInstance() {
        return instance;
    }

    /**
     * Each id loads textpresets/text_templateN.hps, for example id 7 loads text_template7.hps.
     * Operations whose type is not 18 are skipped, and each kept template wraps the operation's
     * MultiTextCookie.
     */
    public static Vector<TextEditorMagicTemplate> loadPresets(int[] templateIds) {
        Vector<TextEditorMagicTemplate> result = new Vector<TextEditorMagicTemplate>();
        for (int templateId : templateIds) {
            Operation op = ServiceLocator.getFilterProcessor().loadPair("textpresets/text_template" + templateId + ".hps").getOperation();
            if (op.getType() != 18) {
                continue;
            }
            
            MultiTextCookie cookie = (MultiTextCookie) op.getCookie();
            TextEditorMagicTemplate template = new TextEditorMagicTemplate.Builder()
                    .setTemplateId(templateId)
                    .setCookie(cookie)
                    .build();
            result.add(template);
        }
        return result;
    }

    /**
     * A null from the source is stored but still reads as a miss, so the source is asked again on
     * the next call.
     */
    private List<TextEditorMagicTemplate> getPackTemplates(int packId) {
        List<TextEditorMagicTemplate> templates = packCache.get(packId);
        if (templates == null) {
            templates = source.getTemplates(packId);
            packCache.put(packId, templates);
        }
        return templates;
    }

    private void clearTemplates() {
        templates.clear();
        activeTemplates.clear();
        lockedPackIds.clear();
    }

    private void loadDefaultTemplates() {
        templates.addAll(loadPresets(AppFeatures.createIntRange(1, 29)));
        // Entry 0 is the same Vector object as templates, so its contents follow every clear and
        // reload.
        packCache.put(0, templates);
        activeTemplates.addAll(templates);
    }

    private int pickLockedPack() {
        if (lockedPackIds.size() > 0) {
            // Returns 0 when no pack is locked, and nextTemplate reads 0 as no pack to offer.
            int index = (new Random(System.currentTimeMillis())).nextInt(lockedPackIds.size());
            return lockedPackIds.elementAt(index);
        }
        return 0;
    }

    public TextEditorMagicTemplate nextTemplate(Activity activity) {
        if (currentIndex >= activeTemplates.size()) {
            currentIndex = 0;
            // The first reset rebuilds lockedPackIds before a pack is picked. If a pack is
            // offered, null is returned with currentIndex at 0. Otherwise the second reset
            // rebuilds and reshuffles the pool again before its first template is served.
            reset();

            int packId = pickLockedPack();
            if (packId != 0) {
                showPurchaseDialog(activity, packId);
                return null;
            }

            reset();
        }

        TextEditorMagicTemplate template = activeTemplates.elementAt(currentIndex);
        // The template's font id is passed to getFontCountByCategory and the result is used as a
        // pack id. If that pack exists and is not downloading, a dialog is shown for
        // pack.getSize() and null is returned without advancing currentIndex, so the same template
        // is tried on the next call.
        int id = ServiceLocator.getStartup().getFontCountByCategory(template.getFontId());
        Pack pack = ServiceLocator.getStoreRegistry().getPack(id);

        if (pack != null && !pack.isDownloading()) {
            showPurchaseDialog(activity, pack.getSize());
            return null;
        }

        currentIndex++;
        return template;
    }

    /**
     * For each font in category textureId, collects the cookies of active templates that use it,
     * skipping any style equal to one already collected. With randomize, a cookie whose font is a
     * favorite is copied and given a random font from getFontsByIds. The result is sorted by the
     * order table when one is set.
     */
    public Vector<TextCookie> getTemplateCookies(int textureId, boolean randomize) {
        Vector<CustomFont> fonts = null;
        Random random = null;
        if (randomize) {
            random = new Random();
            fonts = ServiceLocator.getStartup().getFontsByIds(textureId, ServiceLocator.getStartup().getFavoriteIds());
        }

        Vector<TextCookie> cookies = new Vector<TextCookie>();
        for (CustomFont f : ServiceLocator.getStartup().getFontsByCategory(textureId)) {
            for (TextEditorMagicTemplate template : activeTemplates) {
                if (template.getFontId() == f.getItemId()) {
                    TextCookie cookie = template.getCookie();

                    // Ignore duplicates
                    boolean isDuplicate = false;
                    for (TextCookie existingCookie : cookies) {
                        if (existingCookie.isStyleEqual(cookie)) {
                            isDuplicate = true;
                            if (EffectConstants.enabled) {
                                System.out.println("::::DUPLICATE: " + template.getTemplateId());
                            }
                            break;
                        }
                    }

                    if (!isDuplicate) {
                        if (randomize && ServiceLocator.getStartup().getFavoriteIds().contains(cookie.getFontId())) {
                            // Only the randomized path copies the cookie. Otherwise setId below
                            // writes into the template's own cookie.
                            cookie = new TextCookie(cookie);
                            cookie.setFontId(fonts.get(random.nextInt(fonts.size())).getItemId());
                        }
                        cookie.setId(template.getTemplateId());
                        cookies.add(cookie);
                    }
                }
            }
        }

        if (order != null) {
            Collections.sort(cookies, new Comparator<TextCookie>() {
                @Override
                public int compare(TextCookie cookie1, TextCookie cookie2) {
                    // Higher positions sort first, and ids missing from order count as 0. Example:
                    // positions 5 and 2 put the id at 5 first, and an id absent from the table
                    // sorts after any id with a positive position.
                    int position1 = order.containsKey((int) cookie1.getId()) ? order.get((int) cookie1.getId()) : 0;
                    int position2 = order.containsKey((int) cookie2.getId()) ? order.get((int) cookie2.getId()) : 0;
                    if (position2 < position1) {
                        return -1;
                    }
                    return position2 == position1 ? 0 : 1;
                }
            });
        }

        return cookies;
    }

    public void enablePack(int id) {
        // The cast selects remove(Object), so the pack id value is removed, not the element at
        // index id.
        lockedPackIds.remove((Integer) id);
        List<TextEditorMagicTemplate> packTemplates = getPackTemplates(id);
        // This shuffles the list held in packCache itself.
        Collections.shuffle(packTemplates);
        // Pointing currentIndex at the old size makes the next nextTemplate call return the first
        // template of the new pack.
        currentIndex = activeTemplates.size();
        activeTemplates.addAll(packTemplates);
    }

    public void showPurchaseDialog(Activity activity, int packId) {
        BillingManager billingManager = BillingManager.attachActivity(activity);
        Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
        PackDownloadItem item = new PackDownloadItem(pack);

        billingManager.showDialogWithCancel(item, new BillingManager.DialogCallback() {
            @Override
            public void onResult(boolean isSuccess) {
            }

            @Override
            public void onPositiveClick(DialogInterface dialog) {
            }

            @Override
            public void onNegativeClick(DialogInterface dialog) {
            }
        }, R.string.additional_content, false);
    }

    public void setSource(MagicTemplateSource source) {
        this.source = source;
        // The lists are not cleared here; reset clears them before calling this.
        loadDefaultTemplates();

        for (int id : source.getPackIds()) {
            if (ServiceLocator.getStoreRegistry().isPackInstalled(id)) {
                // Reads the source directly, so packCache is not filled for these packs.
                List<TextEditorMagicTemplate> packTemplates = source.getTemplates(id);
                if (packTemplates != null) {
                    activeTemplates.addAll(packTemplates);
                }
            } else {
                lockedPackIds.addElement(id);
            }
        }
        order = source.getOrder();

        // Shuffling after every append mixes presets and pack templates together.
        Collections.shuffle(activeTemplates);
    }

    public void reset() {
        currentIndex = 0;
        clearTemplates();
        setSource(source);
    }

    /**
     * Returns true if any template of the pack with this id uses one of the fonts that getFontIds
     * returns for the same id. The texture id also serves as the pack id for the packCache lookup.
     */
    public boolean hasTemplateInPack(int textureId) {
        Vector<Integer> fonts = ServiceLocator.getStartup().getFontIds(textureId);
        List<TextEditorMagicTemplate> texturePackTemplates = getPackTemplates(textureId);
        for (int fontId : fonts) {
            for (TextEditorMagicTemplate template : texturePackTemplates) {
                if (template.getFontId() == fontId) {
                    return true;
                }
            }
        }
        return false;
    }
}
