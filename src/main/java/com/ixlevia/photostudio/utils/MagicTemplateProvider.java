/*
 * Maps the fixed pack ids 16, 28 and 30 to fixed template id bounds and loads those presets
 * through MagicTemplateManager. Any other pack id gets an empty list, and getOrder always returns
 * a new empty table.
 */
package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class MagicTemplateProvider implements MagicTemplateSource {
    @Override
    public List<Integer> getPackIds() {
        List<Integer> packIds = new ArrayList<>();
        packIds.add(16);
        packIds.add(28);
        packIds.add(30);
        return packIds;
    }

    @Override
    public List<TextEditorMagicTemplate> getTemplates(int packId) {
        int start;
        int end;

        // Example: pack 28 becomes createIntRange(201, 210), and that range is handed to
        // loadPresets.
        switch (packId) {
            case 16:
                start = 101;
                end = 112;
                break;
            case 28:
                start = 201;
                end = 210;
                break;
            case 30:
                start = 301;
                end = 312;
                break;
            default:
                // Collections.emptyList is immutable, so callers must not add to the result for
                // unknown packs.
                return Collections.emptyList();
        }

        return MagicTemplateManager.loadPresets(AppFeatures.createIntRange(start, end));
    }

    @Override
    public Hashtable<Integer, Integer> getOrder() {
        return new Hashtable<>();
    }
}
