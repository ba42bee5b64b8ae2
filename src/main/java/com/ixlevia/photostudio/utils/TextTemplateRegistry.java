/*
 * Holds the twelve text editor templates, ids 0 to 11, created on the first getInstance call. The
 * constructor calls init, which adds them through addTemplate into a table keyed by item id.
 * getSortedTemplates returns them as CacheableItems in ascending id order, and the icon loader
 * reads single entries through getTemplate.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.TextEditorTemplate;
import com.ixlevia.photostudio.data.CacheableItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton class to store text editor templates
 */
public class TextTemplateRegistry {
    private static TextTemplateRegistry instance;
    private Hashtable<Integer, TextEditorTemplate> templates;

    private TextTemplateRegistry() {
        templates = new Hashtable<Integer, TextEditorTemplate>();
        init();
    }

    public static TextTemplateRegistry getInstance() {
        if (instance == null) {
            instance = new TextTemplateRegistry();
        }
        return instance;
    }

    private void addDefaultTemplates() {
        // Each template takes its id as the first argument.
        addTemplate(new TextEditorTemplate(0, 0));
        addTemplate(new TextEditorTemplate(1, 0));
        addTemplate(new TextEditorTemplate(2, 0));
        addTemplate(new TextEditorTemplate(3, 0));
        addTemplate(new TextEditorTemplate(4, 0));
        addTemplate(new TextEditorTemplate(5, 0));
        addTemplate(new TextEditorTemplate(6, 0));
        addTemplate(new TextEditorTemplate(7, 0));
        addTemplate(new TextEditorTemplate(8, 0));
        addTemplate(new TextEditorTemplate(9, 0));
        addTemplate(new TextEditorTemplate(10, 0));
        addTemplate(new TextEditorTemplate(11, 0));
    }

    public TextEditorTemplate getTemplate(int id) {
        return templates.get(id);
    }

    protected void addTemplate(TextEditorTemplate template) {
        // A later template with the same id replaces the earlier one.
        templates.put(template.getItemId(), template);
    }

    @SuppressWarnings("unchecked")
    public Vector<CacheableItem> getSortedTemplates() {
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                CacheableItem item1 = (CacheableItem) o1;
                CacheableItem item2 = (CacheableItem) o2;
                int id1 = item1.getItemId();
                int id2 = item2.getItemId();

                // Subtraction gives ascending order. With ids 0 to 11 the difference cannot
                // overflow.
                return id1 - id2;
            }
        };
        // The caller gets a new Vector, so sorting or changing it leaves the table untouched.
        Vector<CacheableItem> result = new Vector<CacheableItem>();
        Enumeration<TextEditorTemplate> e = templates.elements();
        while (e.hasMoreElements()) {
            result.addElement(e.nextElement());
        }
        Collections.sort(result, comparator);
        return result;
    }

    protected void init() {
        addDefaultTemplates();
    }
}
