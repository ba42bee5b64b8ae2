/*
 * Implements MagicTemplateSource with no content; each call returns a new empty list or table, and
 * getTemplates ignores the pack id.
 */
package com.ixlevia.photostudio.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmptyTemplateProvider implements MagicTemplateSource {
    @Override
    public List<Integer> getPackIds() {
        return new ArrayList<>();
    }

    @Override
    public List<TextEditorMagicTemplate> getTemplates(int packId) {
        return new ArrayList<>();
    }

    @Override
    public Hashtable<Integer, Integer> getOrder() {
        return new Hashtable<>();
    }
}
