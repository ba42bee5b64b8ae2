/*
 * Supplies pack ids, each pack's templates, and a table from template id to sort position.
 */
package com.ixlevia.photostudio.utils;

import java.util.Hashtable;
import java.util.List;

public interface MagicTemplateSource {
    List<Integer> getPackIds();
    List<TextEditorMagicTemplate> getTemplates(int packId);

    Hashtable<Integer, Integer> getOrder();
}
